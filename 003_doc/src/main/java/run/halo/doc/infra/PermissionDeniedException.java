/*
 * Exception carrying a reason that maps to HTTP 403 Forbidden in Spring's web handling.
 */
package run.halo.doc.infra;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class PermissionDeniedException extends ResponseStatusException {

    public PermissionDeniedException(String reason) {
        super(HttpStatus.FORBIDDEN, reason);
    }
}
