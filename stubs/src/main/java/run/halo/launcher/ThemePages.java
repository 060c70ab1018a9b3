// The host's theme pages and hooks (added for 005_tools): the index page, a published post's page
// at /archives/{name}, /sitemap.xml and /robots.txt; the global "site" variable of every rendered
// page (title, url, logo, seo, routes from the system ConfigMap); and the head hook, which lets
// every TemplateHeadProcessor bean of the host and the started plugins add to a page's <head>.
package run.halo.launcher;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.WebFilter;
import org.springframework.web.util.HtmlUtils;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.dialect.IDialect;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.processor.element.AbstractElementModelProcessor;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.templatemode.TemplateMode;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

@Configuration(proxyBeanMethods = false)
public class ThemePages {

    @Bean
    RouterFunction<ServerResponse> themePageRoutes(ReactiveExtensionClient client,
        ExternalUrlSupplier externalUrl, ExternalLinkProcessor linkProcessor) {
        return RouterFunctions.route()
            .GET("/", request -> published(client).collectList()
                .flatMap(posts -> ServerResponse.ok().contentType(MediaType.TEXT_HTML)
                    .render("index", Map.of("_templateId", "index", "posts", posts))))
            .GET("/archives/{name}", request -> client.fetch(Post.class,
                    request.pathVariable("name"))
                .filter(Post::isPublished)
                .flatMap(post -> ServerResponse.ok().contentType(MediaType.TEXT_HTML)
                    .render("post", Map.of("_templateId", "post", "post", post)))
                .switchIfEmpty(ServerResponse.notFound().build()))
            .GET("/sitemap.xml", request -> published(client)
                .mapNotNull(post -> post.getStatusOrDefault().getPermalink())
                .map(linkProcessor::processLink)
                .startWith(externalUrl.get().toString().replaceAll("/+$", "") + "/")
                .map(loc -> "<url><loc>" + HtmlUtils.htmlEscape(loc) + "</loc></url>")
                .collectList()
                .flatMap(urls -> ServerResponse.ok().contentType(MediaType.APPLICATION_XML)
                    .bodyValue("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">"
                        + String.join("", urls) + "</urlset>\n")))
            .GET("/robots.txt", request -> ServerResponse.ok().contentType(MediaType.TEXT_PLAIN)
                .bodyValue("User-agent: *\nDisallow: /console\nSitemap: "
                    + externalUrl.get().toString().replaceAll("/+$", "") + "/sitemap.xml\n"))
            .build();
    }

    private static reactor.core.publisher.Flux<Post> published(ReactiveExtensionClient client) {
        return client.list(Post.class, post -> post.isPublished()
            && !Boolean.TRUE.equals(post.getSpec().getDeleted())
            && Post.isPublic(post.getSpec()), null);
    }

    /**
     * Thymeleaf reads the exchange's attributes as variables, so "site" is set on each request.
     */
    @Bean
    WebFilter siteVariableFilter(ReactiveExtensionClient client, ExternalUrlSupplier externalUrl) {
        return (exchange, chain) -> client.fetch(ConfigMap.class, "system")
            .map(system -> system.getData() == null ? Map.<String, String>of() : system.getData())
            .defaultIfEmpty(Map.of())
            .flatMap(data -> {
                var basic = read(data.get("basic"));
                var site = new LinkedHashMap<String, Object>();
                site.put("title", basic.path("title").asText(""));
                site.put("subtitle", basic.path("subtitle").asText(""));
                site.put("logo", basic.path("logo").asText(""));
                site.put("favicon", basic.path("favicon").asText(""));
                site.put("url", externalUrl.get().toString().replaceAll("/+$", ""));
                site.put("seo", Map.of("description",
                    read(data.get("seo")).path("description").asText("")));
                site.put("routes", Map.of("categoriesUri", "/categories", "tagsUri", "/tags",
                    "archivesUri", "/archives"));
                exchange.getAttributes().putIfAbsent("site", site);
                return chain.filter(exchange);
            });
    }

    private static JsonNode read(String json) {
        try {
            return json == null ? JsonUtils.mapper().createObjectNode()
                : JsonUtils.mapper().readTree(json);
        } catch (Exception e) {
            return JsonUtils.mapper().createObjectNode();
        }
    }

    @Bean
    IDialect templateHeadDialect(ApplicationContext root,
        ObjectProvider<HostPluginManager> pluginManager) {
        return new AbstractProcessorDialect("templateHead", null, 1000) {
            @Override
            public java.util.Set<IProcessor> getProcessors(String dialectPrefix) {
                return java.util.Set.of(new HeadProcessor(() -> Stream.concat(Stream.of(root),
                        pluginManager.getObject().startedContexts().stream())
                    .flatMap(context -> HostPluginManager.localBeans(context,
                        TemplateHeadProcessor.class).stream())
                    .distinct()
                    .toList()));
            }
        };
    }

    static class HeadProcessor extends AbstractElementModelProcessor {

        private static final String DONE = "templateHeadProcessed";

        private final java.util.function.Supplier<List<TemplateHeadProcessor>> processors;

        HeadProcessor(java.util.function.Supplier<List<TemplateHeadProcessor>> processors) {
            super(TemplateMode.HTML, null, "head", false, null, false, 1000);
            this.processors = processors;
        }

        /**
         * What the processors add goes before </head>. They run in turn and are waited for: the
         * template engine renders synchronously.
         */
        @Override
        protected void doProcess(ITemplateContext context, IModel model,
            IElementModelStructureHandler structureHandler) {
            // The engine processes the changed head again; the mark keeps that from repeating.
            if (context.containsVariable(DONE)) {
                return;
            }
            structureHandler.setLocalVariable(DONE, true);
            var added = context.getModelFactory().createModel();
            var waits = new ArrayList<Mono<Void>>();
            for (var processor : processors.get()) {
                waits.add(processor.process(context, added, structureHandler));
            }
            Mono.when(waits).toFuture().join();
            model.insertModel(model.size() - 1, added);
        }
    }
}
