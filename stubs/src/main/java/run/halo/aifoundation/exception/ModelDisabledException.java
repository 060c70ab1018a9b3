// Stand-in for the AI Foundation plugin's API: a generation failure the callers tell apart by type.
package run.halo.aifoundation.exception;

public class ModelDisabledException extends RuntimeException {

    public ModelDisabledException(String message) {
        super(message);
    }
}
