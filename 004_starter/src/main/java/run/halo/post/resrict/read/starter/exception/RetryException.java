package run.halo.post.resrict.read.starter.exception;

/**
 * Signals a lookup that found nothing yet and may be retried.
 */
public class RetryException extends RuntimeException {

    public RetryException(String message) {
        super(message);
    }
}
