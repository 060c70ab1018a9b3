package run.halo.aipagebuilder.page;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseCookie;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.RenderingResponse;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/// Serves an anonymous render of a published page with a short shared-cache policy in place of
/// the renderer's no-store, since anonymous visitors all see the same content.
record PageCacheResponse(RenderingResponse delegate) implements ServerResponse {
    static final CacheControl POLICY = CacheControl.maxAge(java.time.Duration.ofSeconds(60))
        .cachePublic();

    @Override
    public HttpStatusCode statusCode() {
        return delegate.statusCode();
    }

    @Override
    public HttpHeaders headers() {
        var headers = new HttpHeaders();
        headers.putAll(delegate.headers());
        headers.setCacheControl(POLICY);
        return HttpHeaders.readOnlyHttpHeaders(headers);
    }

    @Override
    public MultiValueMap<String, ResponseCookie> cookies() {
        return delegate.cookies();
    }

    @Override
    public Mono<Void> writeTo(ServerWebExchange exchange, Context context) {
        // The delegate copies its own headers into the response, so the policy is applied just
        // before the response commits.
        exchange.getResponse().beforeCommit(() -> Mono.fromRunnable(
            () -> exchange.getResponse().getHeaders().setCacheControl(POLICY)));
        return delegate.writeTo(exchange, context);
    }
}
