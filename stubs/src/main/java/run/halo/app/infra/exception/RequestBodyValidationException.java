// Stand-in for the host's request body validation error (400, the field errors in the detail).
package run.halo.app.infra.exception;

import java.util.stream.Collectors;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.validation.Errors;
import org.springframework.web.ErrorResponseException;

public class RequestBodyValidationException extends ErrorResponseException {

    public RequestBodyValidationException(Errors errors) {
        super(HttpStatus.BAD_REQUEST, ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST,
            errors.getAllErrors().stream()
                .map(error -> error instanceof org.springframework.validation.FieldError field
                    ? field.getField() + ": " + field.getDefaultMessage()
                    : error.getDefaultMessage())
                .collect(Collectors.joining("; "))), null);
    }
}
