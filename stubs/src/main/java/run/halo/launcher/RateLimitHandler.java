// The host's answer to a rate limiter's refusal (resilience4j's RequestNotPermitted): 429.
package run.halo.launcher;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebExceptionHandler;
import reactor.core.publisher.Mono;

@Component
@Order(-2)
class RateLimitHandler implements WebExceptionHandler {

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, Throwable ex) {
        return "io.github.resilience4j.ratelimiter.RequestNotPermitted".equals(ex.getClass().getName())
            ? Mono.error(new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS, ex.getMessage(), ex))
            : Mono.error(ex);
    }
}
