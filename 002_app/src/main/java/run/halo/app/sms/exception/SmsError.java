package run.halo.app.sms.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

/**
 * An SMS failure answered as a problem detail; the detail is resolved from its message code.
 */
public class SmsError extends ErrorResponseException {

    public SmsError(String reason, Throwable cause, String detailCode, Object[] args) {
        this(reason, HttpStatus.BAD_REQUEST, cause, detailCode, args);
    }

    public SmsError(String reason, HttpStatus status, Throwable cause, String detailCode,
        Object[] args) {
        super(status, ProblemDetail.forStatusAndDetail(status, reason), cause, detailCode, args);
    }
}
