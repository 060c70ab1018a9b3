// Stand-in for the AI Foundation plugin's API: a generation failure the callers tell apart by type.
package run.halo.aifoundation.exception;

public class UnsupportedModelCapabilityException extends RuntimeException {

    public UnsupportedModelCapabilityException(String message) {
        super(message);
    }
}
