package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

/**
 * A 400 answered as a problem detail; the detail is resolved from its message code, else the
 * default detail is kept.
 */
public class BadRequestException extends ErrorResponseException {

    public BadRequestException(String detailCode, Object[] args, String defaultDetail) {
        this(detailCode, args, defaultDetail, null);
    }

    public BadRequestException(String detailCode, Object[] args, String defaultDetail,
        Throwable cause) {
        super(HttpStatus.BAD_REQUEST,
            ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, defaultDetail), cause,
            detailCode, args);
    }

    public BadRequestException(String message) {
        super(HttpStatus.BAD_REQUEST,
            ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, message), null);
    }
}
