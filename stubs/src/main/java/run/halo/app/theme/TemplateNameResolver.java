// Stand-in for the host's template name resolver: the active theme's template, else the default.
package run.halo.app.theme;

import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

public interface TemplateNameResolver {

    Mono<String> resolveTemplateNameOrDefault(ServerWebExchange exchange, String name);
}
