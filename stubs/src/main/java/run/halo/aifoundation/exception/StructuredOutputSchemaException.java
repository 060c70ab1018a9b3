// Stand-in for the AI Foundation plugin's API: a generation failure the callers tell apart by type.
package run.halo.aifoundation.exception;

public class StructuredOutputSchemaException extends RuntimeException {

    public StructuredOutputSchemaException(String message) {
        super(message);
    }
}
