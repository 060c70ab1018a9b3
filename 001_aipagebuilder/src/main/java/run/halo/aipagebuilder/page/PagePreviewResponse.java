/*
 * Wraps a rendered ServerResponse so its HTML becomes an outer page holding a sandboxed iframe
 * whose src is the original document as a base64 data: URL. withoutCredential rewrites a request
 * or exchange to the context root, with no query, fragment, Referer or preview routing attributes.
 * PagePreview calls it before rendering, and writeTo calls it again so the delegate writes against
 * the same root URI. writeTo intercepts the delegate's body, joins every buffer, rewrites the HTML
 * through host and writes the result with a recomputed Content-Length. Status, headers and cookies
 * pass straight through to the delegate.
 */
package run.halo.aipagebuilder.page;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseCookie;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.HandlerMapping;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebExchangeDecorator;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/// Wraps a rendered preview so that its HTML is served inside a sandboxed data: iframe.
record PagePreviewResponse(ServerResponse delegate, URI documentUri, String childPolicy)
    implements ServerResponse {
    /**
     * Example: with context path /blog and request /blog/preview/ai-page-builder/TOKEN?x=1, the
     * URI becomes /blog/ with scheme and authority kept; build(true) treats the components as
     * already encoded.
     */
    static ServerRequest withoutCredential(ServerRequest request) {
        // Point the request at the context root so the preview token does not reach the rendered page.
        var uri = UriComponentsBuilder.fromUri(request.uri())
            .replacePath(request.requestPath().contextPath().value() + "/")
            .replaceQuery(null)
            .fragment(null)
            .build(true)
            .toUri();
        return ServerRequest.create(withoutCredential(request.exchange(), uri), request.messageReaders());
    }

    private static ServerWebExchange withoutCredential(ServerWebExchange exchange, URI uri) {
        // Drop the preview route's routing attributes and the Referer header.
        var attributes = new HashMap<String, Object>(exchange.getAttributes());
        // These attributes hold the {token} path variable and the matched preview pattern, which
        // would otherwise be visible to the page renderer.
        attributes.remove(RouterFunctions.REQUEST_ATTRIBUTE);
        attributes.remove(RouterFunctions.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        attributes.remove(RouterFunctions.MATCHING_PATTERN_ATTRIBUTE);
        attributes.remove(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        var safe = exchange.mutate().request(request -> request.uri(uri)
            .headers(headers -> headers.remove(HttpHeaders.REFERER))).build();
        return new ServerWebExchangeDecorator(safe) {
            @Override
            public Map<String, Object> getAttributes() {
                return attributes;
            }
        };
    }

    @Override
    public HttpStatusCode statusCode() {
        return delegate.statusCode();
    }

    @Override
    public HttpHeaders headers() {
        return delegate.headers();
    }

    @Override
    public MultiValueMap<String, ResponseCookie> cookies() {
        return delegate.cookies();
    }

    @Override
    public Mono<Void> writeTo(ServerWebExchange exchange, Context context) {
        // Decorating the response lets the delegate render as usual while its bytes are captured
        // here instead of reaching the client directly.
        var response = new ServerHttpResponseDecorator(exchange.getResponse()) {
            @Override
            public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
                // join gathers the whole body into one buffer, and the finally block releases it
                // after decoding even when decoding throws.
                return DataBufferUtils.join(body).flatMap(buffer -> {
                    String html;
                    try {
                        html = buffer.toString(StandardCharsets.UTF_8);
                    } finally {
                        DataBufferUtils.release(buffer);
                    }
                    byte[] bytes = host(html, documentUri, childPolicy).getBytes(StandardCharsets.UTF_8);
                    // The wrapper page differs in size from the rendered HTML, so Content-Length
                    // is reset to the UTF-8 byte count actually written.
                    getHeaders().setContentLength(bytes.length);
                    return super.writeWith(Mono.just(bufferFactory().wrap(bytes)));
                });
            }

            @Override
            public Mono<Void> writeAndFlushWith(
                Publisher<? extends Publisher<? extends DataBuffer>> body) {
                // Streamed chunks are flattened in order into writeWith, so a flushing write is
                // wrapped exactly once like a plain write.
                return writeWith(Flux.from(body).concatMap(Flux::from));
            }
        };
        return delegate.writeTo(
            withoutCredential(exchange, documentUri).mutate().response(response).build(), context);
    }

    private static String host(String html, URI base, String policy) {
        var child = Jsoup.parse(html);
        // Existing base elements are removed, so the injected one alone decides how relative URLs
        // in the data: document resolve against the site.
        child.select("base").remove();
        child.head().prependElement("base").attr("href", base.toASCIIString());
        // Prepending after the base puts the CSP meta first in head, ahead of the base element and
        // all original head content.
        child.head().prependElement("meta")
            .attr("http-equiv", "Content-Security-Policy").attr("content", policy);
        // The whole serialized child document is base64 encoded, so no quoting or escaping inside
        // the src attribute is needed.
        var source = Base64.getEncoder().encodeToString(child.outerHtml().getBytes(StandardCharsets.UTF_8));
        var host = Jsoup.parse("""
            <!doctype html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>页面预览</title></head><body style='margin:0'></body></html>""");
        host.body().appendElement("iframe")
            .attr("title", "页面预览")
            .attr("sandbox", "allow-scripts")
            .attr("referrerpolicy", "no-referrer")
            .attr("style", "position:fixed;inset:0;width:100%;height:100%;border:0")
            .attr("src", "data:text/html;base64," + source);
        return host.outerHtml();
    }
}
