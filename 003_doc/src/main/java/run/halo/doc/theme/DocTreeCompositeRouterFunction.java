/*
 * Decodes the request path, checks it against the doc pattern, and picks a doc tree name for it.
 * The name comes first from the in-memory DocTreeRouteMap. On a miss, DocTreeService.findFirstPage
 * is asked for the path. The chosen name is bound into a handler that passes the request and name
 * to DocTreeRequestHandler, which does the permission check and rendering.
 */
package run.halo.doc.theme;

import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.server.PathContainer;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.util.UriUtils;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

import reactor.core.publisher.Mono;

import run.halo.doc.model.DocTreeIdentity;
import run.halo.doc.service.DocTreeService;

/**
 * Serves doc pages below /docs/{projectSlug}/. It returns empty for any other path, so the other
 * router functions handle it. It is tried before ProjectRouterFunction, so a doc path is not read
 * as a version slug.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
@AllArgsConstructor
public class DocTreeCompositeRouterFunction implements RouterFunction<ServerResponse> {
    /**
     * {*otherParts} captures everything after the project slug, so deep paths such as
     * /docs/halo/v2/zh/intro match with one pattern.
     */
    private static final PathPattern DOC_PATTERN =
        PathPatternParser.defaultInstance.parse("/docs/{projectSlug}/{*otherParts}");

    private final DocTreeRequestHandler docTreeRequestHandler;

    private final DocTreeRouteMap docTreeRouteMap;

    private final DocTreeService docTreeService;

    @Override
    public @NonNull Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        var rawPath = request.path();
        String path;
        try {
            // Decoding lets the pattern and the route-map lookup see decoded text, such as
            // non-ASCII slugs. A malformed escape throws IllegalArgumentException, and the raw
            // path is then used as it is.
            path = UriUtils.decode(rawPath, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            path = rawPath;
        }
        var pathContainer = PathContainer.parsePath(path);
        if (!DOC_PATTERN.matches(pathContainer)) {
            // Empty means this function does not handle the request, so the other router functions
            // try it.
            return Mono.empty();
        }

        // Copies path into an effectively final variable so the lambda below can capture it.
        var finalPath = path;
        // Deferred so the map and the service are consulted when the result is subscribed to, not
        // when route is called.
        return Mono.defer(() -> {
            DocTreeIdentity identity = docTreeRouteMap.get(finalPath);
            if (identity == null) {
                // On a route-map miss the service decides. If it finds nothing, the Mono stays
                // empty and the request is left unhandled.
                return docTreeService.findFirstPage(finalPath)
                    .map(this::docTreeHandler)
                    .switchIfEmpty(Mono.empty());
            }
            var docTreeName = identity.getName();
            return Mono.just(docTreeHandler(docTreeName));
        });
    }

    /**
     * Binds the doc tree name now. The request is passed on only when the handler runs.
     */
    HandlerFunction<ServerResponse> docTreeHandler(String docTreeName) {
        return request -> docTreeRequestHandler.handle(request, docTreeName);
    }
}
