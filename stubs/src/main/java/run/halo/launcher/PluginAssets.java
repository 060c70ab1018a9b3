// The host's plugin assets: GET /plugins/{name}/assets/{path} serves static/{path} from the
// started plugin's own jar or classes folder; GET /themes/{name}/assets/{path} serves the theme's
// templates/assets/{path}.
package run.halo.launcher;

import java.io.IOException;
import java.util.Arrays;
import org.pf4j.PluginState;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import reactor.core.publisher.Mono;

@Component
@Order(100)
public class PluginAssets implements RouterFunction<ServerResponse> {

    private final HostPluginManager pluginManager;

    private final LauncherProperties properties;

    private final RouterFunction<ServerResponse> routes;

    public PluginAssets(HostPluginManager pluginManager, LauncherProperties properties) {
        this.pluginManager = pluginManager;
        this.properties = properties;
        this.routes = RouterFunctions.route()
            .GET("/plugins/{name}/assets/{*path}", this::asset)
            .GET("/themes/{name}/assets/{*path}", this::themeAsset)
            .build();
    }

    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        return routes.route(request);
    }

    private Mono<ServerResponse> asset(ServerRequest request) {
        var path = assetPath(request);
        var plugin = pluginManager.getPlugin(request.pathVariable("name"));
        if (plugin == null || plugin.getPluginState() != PluginState.STARTED || path.isEmpty()) {
            return ServerResponse.notFound().build();
        }
        return serve(Mono.fromCallable(() -> find(plugin.getDescriptor().getPluginClass(), path)));
    }

    private Mono<ServerResponse> themeAsset(ServerRequest request) {
        var path = assetPath(request);
        if (path.isEmpty() || request.pathVariable("name").contains("..")) {
            return ServerResponse.notFound().build();
        }
        var dir = Seeder.themeDir(properties).resolveSibling(request.pathVariable("name"))
            .resolve("templates").resolve("assets");
        return serve(Mono.<Resource>just(new FileSystemResource(dir.resolve(path)))
            .filter(Resource::isReadable));
    }

    /**
     * The asset path without leading slashes, or empty when it climbs out with "..".
     */
    private static String assetPath(ServerRequest request) {
        var path = request.pathVariable("path").replaceFirst("^/+", "");
        return Arrays.asList(path.split("/")).contains("..") ? "" : path;
    }

    private static Mono<ServerResponse> serve(Mono<Resource> found) {
        return found.flatMap(resource -> ServerResponse.ok()
                .contentType(MediaTypeFactory.getMediaType(resource)
                    .orElse(MediaType.APPLICATION_OCTET_STREAM))
                .cacheControl(CacheControl.noCache())
                .bodyValue(resource))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    private static Resource find(String pluginClass, String path)
        throws IOException, ClassNotFoundException {
        var base = Class.forName(pluginClass, false, PluginAssets.class.getClassLoader())
            .getProtectionDomain().getCodeSource().getLocation().toString();
        for (var resource : new PathMatchingResourcePatternResolver()
            .getResources("classpath*:static/" + path)) {
            if (resource.isReadable() && resource.getURL().toString().startsWith(base)) {
                return resource;
            }
        }
        return null;
    }
}
