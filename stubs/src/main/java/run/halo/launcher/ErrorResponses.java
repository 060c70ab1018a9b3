// The host's error answers: an error that carries a problem detail (ResponseStatusException,
// ErrorResponseException) is answered with it as application/problem+json, unless a browser asks
// for HTML; a version conflict or a unique-index clash from the store, and a rate limiter's
// refusal, are turned into such errors first (409, 429). Other errors go on to Spring Boot's
// handler. The problem's title and detail are resolved through the MessageSource in the request's
// locale.
package run.halo.launcher;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import org.springframework.context.MessageSource;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.stereotype.Component;
import org.springframework.web.ErrorResponse;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebExceptionHandler;
import reactor.core.publisher.Mono;

@Component
@Order(-2)
class ErrorResponses implements WebExceptionHandler {

    private final ServerCodecConfigurer codecs;

    private final MessageSource messageSource;

    ErrorResponses(ServerCodecConfigurer codecs, MessageSource messageSource) {
        this.codecs = codecs;
        this.messageSource = messageSource;
    }

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, Throwable ex) {
        var error = toErrorResponse(ex);
        if (error == null || exchange.getResponse().isCommitted()) {
            return Mono.error(ex);
        }
        if (wantsHtml(exchange)) {
            return Mono.error((Throwable) error);
        }
        var locale = exchange.getLocaleContext().getLocale();
        var body = error.updateAndGetBody(messageSource,
            locale == null ? Locale.getDefault() : locale);
        if (body.getInstance() == null) {
            body.setInstance(URI.create(exchange.getRequest().getPath().value()));
        }
        return ServerResponse.status(error.getStatusCode())
            .headers(headers -> headers.addAll(error.getHeaders()))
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

    /**
     * A browser's request gets Spring Boot's HTML error page.
     */
    private static boolean wantsHtml(ServerWebExchange exchange) {
        return exchange.getRequest().getHeaders().getAccept().stream()
            .anyMatch(type -> !type.isWildcardType() && type.isCompatibleWith(MediaType.TEXT_HTML));
    }

    private static ErrorResponse toErrorResponse(Throwable ex) {
        if (ex instanceof ErrorResponse error) {
            return error;
        }
        if (ex instanceof OptimisticLockingFailureException
            || ex instanceof DuplicateKeyException) {
            return new ResponseStatusException(HttpStatus.CONFLICT, ex.getMessage(), ex);
        }
        if ("io.github.resilience4j.ratelimiter.RequestNotPermitted"
            .equals(ex.getClass().getName())) {
            return new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS, ex.getMessage(), ex);
        }
        return null;
    }
}
