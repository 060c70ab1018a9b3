/*
 * Exception carrying a reason that maps to HTTP 404 Not Found in Spring's web handling.
 */
package run.halo.doc.infra;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class NotFoundException extends ResponseStatusException {
    public NotFoundException(String reason) {
        super(HttpStatus.NOT_FOUND, reason);
    }
}
