/*
 * Turns a page document into a template rendering response. The cache supplies sanitized HTML and
 * scoped CSS, renderHtml may append the page script, and both are wrapped in a PageView model.
 * That model is handed to the theme-layout or the standalone template, whose name is resolved
 * through the theme's template resolver. The cache is owned by this bean and emptied when the bean
 * is destroyed.
 */
package run.halo.aipagebuilder.page;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RenderingResponse;
import org.springframework.web.reactive.function.server.ServerRequest;

import reactor.core.publisher.Mono;

import run.halo.aipagebuilder.content.ContentPolicy;
import run.halo.aipagebuilder.model.PageDocument;
import run.halo.aipagebuilder.model.ThemePage;
import run.halo.app.extension.GVK;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.theme.TemplateNameResolver;

@Component
public class PageRenderer {
    /**
     * Read once from the ThemePage annotation and used only for the visit-tracking model
     * attributes.
     */
    private static final GVK THEME_PAGE_GVK = ThemePage.class.getAnnotation(GVK.class);
    private final TemplateNameResolver templateNameResolver;
    private final PageRenderCache cache;
    private final PageOrigins origins;

    public PageRenderer(TemplateNameResolver templateNameResolver,
                        ContentPolicy contentPolicy,
                        ExternalUrlSupplier externalUrlSupplier) {
        this.templateNameResolver = templateNameResolver;
        this.cache = new PageRenderCache(contentPolicy);
        this.origins = new PageOrigins(externalUrlSupplier);
    }

    /**
     * Renders with scripts allowed and without visit tracking.
     */
    public Mono<RenderingResponse> render(ServerRequest request, String pageName, String slug,
                                          boolean themeLayout, PageDocument document,
                                          String title, String description) {
        return render(request, pageName, slug, themeLayout, document, title, description,
                false, false);
    }

    public Mono<RenderingResponse> render(ServerRequest request, String pageName, String slug,
                                          boolean themeLayout, PageDocument document,
                                          String title, String description,
                                          boolean scriptsDisabled, boolean trackVisit) {
        // Deferral makes compilation, which runs policy validation, happen at subscription time,
        // so anything it throws reaches the subscriber as an error signal.
        return Mono.defer(() -> {
            // For page name "landing" this gives "ai-page-builder-landing", which serves both as
            // the cache key prefix and as the root the CSS is scoped to.
            var rootId = "ai-page-builder-" + pageName;
            var compiled = cache.compile(rootId, document);
            // True only when a script exists and was withheld, so the template can tell the viewer
            // that something was blocked.
            var scriptBlocked = scriptsDisabled && !document.js().isEmpty();
            var view = new PageView(slug, title, description, rootId,
                    renderHtml(compiled.html(), document.js(), scriptsDisabled), compiled.css(),
                    scriptBlocked);
            var template = themeLayout ? "ai-page-builder" : "ai-page-builder-standalone";
            return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), template)
                    .flatMap(resolved -> {
                        var response = RenderingResponse.create(resolved)
                                .header(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_HTML_VALUE)
                                .header(HttpHeaders.CACHE_CONTROL, CacheControl.noStore().getHeaderValue())
                                .modelAttribute("aiPageBuilder", view)
                                .modelAttribute("_templateId", "plugin:ai-page-builder:" + template);
                        // These attributes identify the page as a ThemePage resource by name,
                        // group, version, kind and plural.
                        if (trackVisit) {
                            response.modelAttribute("name", pageName)
                                    .modelAttribute("groupVersionKind", new GroupVersionKind(
                                            THEME_PAGE_GVK.group(), THEME_PAGE_GVK.version(),
                                            THEME_PAGE_GVK.kind()))
                                    .modelAttribute("plural", THEME_PAGE_GVK.plural());
                        }
                        // The SEO description attribute is only set when a description exists.
                        if (description != null) {
                            response.modelAttribute("seoMetaDescription", description);
                        }
                        return response.build();
                    });
        });
    }

    @PreDestroy
    public void clearCache() {
        cache.clear();
    }

    String origin(ServerRequest request) {
        return origins.publicOrigin(request);
    }

    /**
     * The script travels base64-encoded, so its text cannot end the enclosing script tag early.
     * The inline loader decodes it with atob and TextDecoder to restore UTF-8, e.g. "é" becomes
     * "w6k=" and decodes back to "é". It then appends a fresh script element beside itself, which
     * runs the code.
     */
    private static String renderHtml(String html, String js, boolean scriptsDisabled) {
        if (js.isEmpty() || scriptsDisabled) return html;
        var source = Base64.getEncoder().encodeToString(js.getBytes(StandardCharsets.UTF_8));
        return html + """
<script>(() => {
  const script = document.createElement('script');
  script.textContent = new TextDecoder().decode(Uint8Array.from(atob('%s'), char => char.charCodeAt(0)));
  document.currentScript.parentNode.appendChild(script);
})();</script>
""".formatted(source);
    }

    /**
     * Model read by the templates under the "aiPageBuilder" attribute.
     */
    public record PageView(String slug, String title, String description,
                           String rootId, String html, String css,
                           boolean scriptBlocked) {
    }
}
