// Stand-in for the host's error for a create with a name that is taken (400).
package run.halo.app.infra.exception;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class DuplicateNameException extends ResponseStatusException {

    public DuplicateNameException(String reason) {
        super(HttpStatus.BAD_REQUEST, reason, new DuplicateKeyException(reason));
    }
}
