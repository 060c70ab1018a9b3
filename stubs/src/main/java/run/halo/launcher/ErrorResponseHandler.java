// The host's rendering of problem errors raised by handlers: an ErrorResponseException (other
// than a ResponseStatusException, which keeps Spring Boot's error rendering) answers its status
// with its problem detail, the title and detail resolved through the MessageSource in the
// request's locale.
package run.halo.launcher;

import java.util.List;
import java.util.Locale;
import org.springframework.context.MessageSource;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.stereotype.Component;
import org.springframework.web.ErrorResponseException;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebExceptionHandler;
import reactor.core.publisher.Mono;

@Component
@Order(-2)
public class ErrorResponseHandler implements WebExceptionHandler {

    private final MessageSource messageSource;

    private final ServerCodecConfigurer codecs;

    public ErrorResponseHandler(MessageSource messageSource, ServerCodecConfigurer codecs) {
        this.messageSource = messageSource;
        this.codecs = codecs;
    }

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, Throwable ex) {
        if (!(ex instanceof ErrorResponseException error)
            || ex instanceof ResponseStatusException
            || exchange.getResponse().isCommitted()) {
            return Mono.error(ex);
        }
        var locale = exchange.getLocaleContext().getLocale();
        var body = error.updateAndGetBody(messageSource,
            locale == null ? Locale.getDefault() : locale);
        body.setInstance(exchange.getRequest().getURI());
        return ServerResponse.status(error.getStatusCode())
            .contentType(MediaType.APPLICATION_PROBLEM_JSON)
            .bodyValue(body)
            .flatMap(response -> response.writeTo(exchange, new ServerResponse.Context() {
                @Override
                public List<HttpMessageWriter<?>> messageWriters() {
                    return codecs.getWriters();
                }

                @Override
                public List<ViewResolver> viewResolvers() {
                    return List.of();
                }
            }));
    }
}
