/*
 * Renders a page through PageRenderer and attaches a Content-Security-Policy built from the
 * serving origin and the public API path prefixes from PublicApiCatalog. render puts the document
 * policy straight on the rendered response. token first rewrites the request with
 * PagePreviewResponse.withoutCredential and renders that. It then sets the host policy on the
 * outer response and wraps it in PagePreviewResponse carrying the child policy for the framed
 * document. The three policies share the script, style, image, font, media and connect directives
 * and differ only in sandbox, base-uri and frame-src.
 */
package run.halo.aipagebuilder.page;

import java.net.URI;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RenderingResponse;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.aipagebuilder.ai.PublicApiCatalog;
import run.halo.aipagebuilder.model.PageDocument;
import run.halo.app.infra.ExternalUrlSupplier;

/// Renders page previews under a restrictive Content-Security-Policy.
@Component
public class PagePreview {
    private final PageRenderer renderer;
    private final PublicApiCatalog publicApiCatalog;
    private final PageOrigins origins;

    public PagePreview(PageRenderer renderer, PublicApiCatalog publicApiCatalog,
        ExternalUrlSupplier externalUrlSupplier) {
        this.renderer = renderer;
        this.publicApiCatalog = publicApiCatalog;
        this.origins = new PageOrigins(externalUrlSupplier);
    }

    public Mono<ServerResponse> render(ServerRequest request, String name, String slug, boolean themeLayout,
        PageDocument document, String title, String description) {
        return renderer.render(request, name, slug, themeLayout, document, title, description)
            .flatMap(response -> RenderingResponse.from(response)
                .header("Content-Security-Policy", policy(request).document())
                .build())
            .cast(ServerResponse.class);
    }

    public Mono<ServerResponse> token(ServerRequest request, String name, String slug, boolean themeLayout,
        PageDocument document, String title, String description) {
        // Mono.defer moves the request rewriting and rendering to subscription time, so each
        // subscription builds its own credential-free request.
        return Mono.defer(() -> {
            ServerRequest safeRequest = PagePreviewResponse.withoutCredential(request);
            return renderer.render(safeRequest, name, slug, themeLayout, document, title, description)
                .flatMap(response -> {
                    // The policy and URI come from safeRequest, whose URI is the context root, and
                    // that URI becomes base-uri for both the host and the child policy.
                    var policy = policy(safeRequest);
                    var uri = safeRequest.uri();
                    return RenderingResponse.from(response)
                        .header("Content-Security-Policy", policy.host(uri))
                        .build()
                        .map(host -> new PagePreviewResponse(host, uri, policy.child(uri)));
                });
        });
    }

    /// `child` is deliberately narrower and self-contained, permitting no preview frames, workers, or other nested contexts.
    private Policy policy(ServerRequest request) {
        // With no serving origin, scripts and styles are limited to inline code and connect-src
        // becomes 'none'.
        var base = origins.servingOrigin(request);
        var sources = base == null ? List.<String>of()
            : allowedPrefixes().stream().map(prefix -> base + prefix).distinct().toList();
        // A source ending in a slash matches every path on that origin, so scripts and styles can
        // load from anywhere on the serving origin.
        var resourceSources = base == null ? "'unsafe-inline'" : base + "/ 'unsafe-inline'";
        var connectSources = sources.isEmpty() ? "'none'" : String.join(" ", sources);
        return new Policy("default-src 'none'; script-src "
            + resourceSources + " 'unsafe-eval'; style-src "
            + resourceSources + "; img-src * data: blob:; font-src * data:; media-src *; connect-src "
            + connectSources);
    }

    private List<String> allowedPrefixes() {
        try {
            return publicApiCatalog.publicPathPrefixes();
        } catch (IllegalStateException error) {
            // If the catalog cannot be built, block all API access rather than widening the allowlist.
            LoggerFactory.getLogger(PagePreview.class)
                .warn("Unable to build the preview API allowlist; blocking API access", error);
            return List.of();
        }
    }

    /**
     * common holds the shared directives. document adds a sandbox and forbids base and frames.
     * host keeps the sandbox and allows data: frames so the wrapper iframe can load. child carries
     * no sandbox directive of its own and forbids frames.
     */
    private record Policy(String common) {
        String document() {
            return "sandbox allow-scripts; " + content("'none'", "'none'");
        }

        String host(URI uri) {
            return "sandbox allow-scripts; " + content(uri.toASCIIString(), "data:");
        }

        String child(URI uri) {
            return content(uri.toASCIIString(), "'none'");
        }

        private String content(String base, String frames) {
            return common + "; base-uri " + base + "; frame-src " + frames
                + "; object-src 'none'; worker-src 'none'; form-action 'none'";
        }
    }
}
