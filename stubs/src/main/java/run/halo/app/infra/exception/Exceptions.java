// Stand-in for the host's error helpers: any error becomes an ErrorResponse whose title and detail
// are resolved through the MessageSource in the request's locale.
package run.halo.app.infra.exception;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.web.ErrorResponse;
import org.springframework.web.server.ServerWebExchange;

public final class Exceptions {

    private Exceptions() {
    }

    public static ErrorResponse createErrorResponse(Throwable t, HttpStatus status,
        ServerWebExchange exchange, MessageSource messageSource) {
        var errorResponse = t instanceof ErrorResponse response ? response
            : ErrorResponse.builder(t, status, t.getMessage()).build();
        var locale = exchange.getLocaleContext().getLocale();
        var body = errorResponse.updateAndGetBody(messageSource,
            locale == null ? java.util.Locale.getDefault() : locale);
        return ErrorResponse.builder(t, body).build();
    }
}
