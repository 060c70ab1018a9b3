/*
 * Sets a wildcard Access-Control-Allow-Origin header on responses for paths under /themes/ or
 * /plugins/, then always passes the exchange on down the filter chain.
 */
package run.halo.aipagebuilder.page;

import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

import run.halo.app.security.AdditionalWebFilter;

/** Allows theme and plugin assets to be loaded from any origin. */
@Component
public class PreviewAssetCorsFilter implements AdditionalWebFilter {
    private static final List<String> ASSET_PREFIXES = List.of("/themes/", "/plugins/");

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        var path = exchange.getRequest().getPath().pathWithinApplication().value();
        if (ASSET_PREFIXES.stream().anyMatch(path::startsWith)) {
            // The header is set before the chain runs, so it is in place before downstream
            // handlers commit the response; set replaces any earlier value.
            exchange.getResponse().getHeaders().set(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
        }
        return chain.filter(exchange);
    }
}
