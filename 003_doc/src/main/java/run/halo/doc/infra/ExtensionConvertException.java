package run.halo.doc.infra;

import org.springframework.web.server.ServerWebInputException;

/**
 * A request body that cannot be read as the expected extension: HTTP 400.
 */
public class ExtensionConvertException extends ServerWebInputException {

    public ExtensionConvertException(String reason) {
        super(reason);
    }
}
