// Stand-in for the host's e-mail verification error (400, detail from its message code).
package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

public class EmailVerificationFailed extends ErrorResponseException {

    public EmailVerificationFailed(String message, Throwable cause, String errorCode,
        Object[] args) {
        super(HttpStatus.BAD_REQUEST, ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST,
            message), cause, errorCode, args);
    }
}
