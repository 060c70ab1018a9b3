// The host's theme templates: the active theme's templates folder, searched before the
// templates/ folder that each part ships; and the host's template hooks: the started plugins'
// @Finder beans offered to every rendered template under their names. Templates render off the
// event loop, so a template may wait for a finder's Mono or Flux (block(), collectList().block());
// the finder then runs in the request's context (its security context among others).
package run.halo.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.http.MediaType;
import org.springframework.util.ClassUtils;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.ServerWebExchange;
import org.thymeleaf.spring6.view.reactive.ThymeleafReactiveViewResolver;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.FileTemplateResolver;
import org.thymeleaf.templateresolver.ITemplateResolver;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.util.context.ContextView;
import run.halo.app.theme.finders.Finder;

@Configuration(proxyBeanMethods = false)
public class ThemeConfiguration {

    @Bean
    ITemplateResolver themeTemplateResolver(LauncherProperties properties) {
        var resolver = new FileTemplateResolver();
        resolver.setPrefix(Seeder.themeDir(properties).resolve("templates") + "/");
        resolver.setSuffix(".html");
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding("UTF-8");
        resolver.setCheckExistence(true);
        resolver.setCacheable(false);
        resolver.setOrder(0);
        return resolver;
    }

    @Bean
    FinderViewResolver finderViewResolver(ThymeleafReactiveViewResolver thymeleaf,
        HostPluginManager plugins) {
        return new FinderViewResolver(thymeleaf, plugins);
    }

    /**
     * Resolves through Thymeleaf and renders with the finders added to the model; a model entry
     * of the same name wins.
     */
    record FinderViewResolver(ViewResolver views, HostPluginManager plugins)
        implements ViewResolver, Ordered {

        @Override
        public Mono<View> resolveViewName(String viewName, Locale locale) {
            return views.resolveViewName(viewName, locale).map(view -> new View() {
                @Override
                public List<MediaType> getSupportedMediaTypes() {
                    return view.getSupportedMediaTypes();
                }

                @Override
                public Mono<Void> render(Map<String, ?> model, MediaType contentType,
                    ServerWebExchange exchange) {
                    return Mono.deferContextual(requestContext -> {
                        var merged = new HashMap<String, Object>();
                        plugins.startedContexts().forEach(context -> context
                            .getBeansWithAnnotation(Finder.class)
                            .forEach((name, finder) -> merged.put(name,
                                inRequestContext(finder, requestContext))));
                        if (model != null) {
                            merged.putAll(model);
                        }
                        return view.render(merged, contentType, exchange);
                    }).subscribeOn(Schedulers.boundedElastic());
                }
            });
        }

        private static Object inRequestContext(Object finder, ContextView requestContext) {
            return Proxy.newProxyInstance(finder.getClass().getClassLoader(),
                ClassUtils.getAllInterfaces(finder), (proxy, method, args) -> {
                    Object result;
                    try {
                        result = method.invoke(finder, args);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    if (result instanceof Mono<?> mono) {
                        return mono.contextWrite(requestContext);
                    }
                    return result instanceof Flux<?> flux ? flux.contextWrite(requestContext)
                        : result;
                });
        }

        @Override
        public int getOrder() {
            return Ordered.HIGHEST_PRECEDENCE;
        }
    }
}
