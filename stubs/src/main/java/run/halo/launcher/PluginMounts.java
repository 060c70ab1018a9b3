// Where the host mounts what the plugins (and the host slice) hand in: the custom endpoints and
// router functions, the additional web filters run inside the security chain, and the filters run
// after it.
package run.halo.launcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;
import org.springframework.web.server.handler.DefaultWebFilterChain;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.security.AdditionalWebFilter;
import run.halo.app.security.AfterSecurityWebFilter;

@Component
public class PluginMounts implements RouterFunction<ServerResponse>, WebFilter, Ordered {

    private final Map<String, Mount> mounts = new LinkedHashMap<>();

    record Mount(List<RouterFunction<ServerResponse>> routes, List<AdditionalWebFilter> filters,
                 List<AfterSecurityWebFilter> afterFilters) {
    }

    /**
     * Custom endpoints are nested under /apis/{group}/{version} (/api/{version} for the core
     * group) and tried before the owner's other router functions, which keep their given order.
     */
    public synchronized void mount(String owner, List<CustomEndpoint> endpoints,
        List<RouterFunction<ServerResponse>> routers, List<AdditionalWebFilter> filters,
        List<AfterSecurityWebFilter> afterFilters) {
        var routes = new ArrayList<RouterFunction<ServerResponse>>();
        for (var endpoint : endpoints) {
            var gv = endpoint.groupVersion();
            var prefix = gv.group().isEmpty() ? "/api/" + gv.version()
                : "/apis/" + gv.group() + "/" + gv.version();
            routes.add(RouterFunctions.nest(RequestPredicates.path(prefix), endpoint.endpoint()));
        }
        routes.addAll(routers);
        mounts.put(owner, new Mount(routes, filters, afterFilters));
    }

    public synchronized void unmount(String owner) {
        mounts.remove(owner);
    }

    private synchronized List<Mount> current() {
        return List.copyOf(mounts.values());
    }

    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        return Flux.fromIterable(current())
            .flatMapIterable(Mount::routes)
            .concatMap(router -> router.route(request), 1)
            .next();
    }

    /**
     * Visitors (such as an API catalog) see every mounted route.
     */
    @Override
    public void accept(RouterFunctions.Visitor visitor) {
        current().forEach(mount -> mount.routes().forEach(route -> route.accept(visitor)));
    }

    /**
     * The plugins' additional filters, by their order, as one filter of the security chain.
     */
    public WebFilter additionalFilters() {
        return (exchange, chain) -> run(exchange, chain, current().stream()
            .flatMap(mount -> mount.filters().stream())
            .sorted(Comparator.comparingInt(AdditionalWebFilter::getOrder))
            .map(WebFilter.class::cast)
            .toList());
    }

    /**
     * Runs after the security chain: the plugins' after-security filters.
     */
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        return run(exchange, chain, current().stream()
            .flatMap(mount -> mount.afterFilters().stream())
            .map(WebFilter.class::cast)
            .toList());
    }

    private static Mono<Void> run(ServerWebExchange exchange, WebFilterChain chain,
        List<WebFilter> filters) {
        return filters.isEmpty() ? chain.filter(exchange)
            : new DefaultWebFilterChain(chain::filter, filters).filter(exchange);
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
