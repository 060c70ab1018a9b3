/*
 * Registers a plugin with only BasePlugin's behaviour, plus a custom endpoint whose single GET
 * /greetings route answers with the one-item list hello.
 */
package run.halo.apisample;

import java.util.List;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

/**
 * Test data: a second plugin with one public API, so the page builder's API catalog has a plugin
 * to watch starting and stopping.
 */
@Component
public class SampleApiPlugin extends BasePlugin {
    public SampleApiPlugin(PluginContext context) {
        super(context);
    }
}

@Component
class SampleEndpoint implements CustomEndpoint {
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The builder callback gives the route an operationId, a tag and a description for the
        // generated OpenAPI document.
        return SpringdocRouteBuilder.route()
                .GET("/greetings", request -> ServerResponse.ok().bodyValue(List.of("hello")),
                        builder -> builder.operationId("listGreetings").tag("Greetings")
                                .description("Lists the greetings"))
                .build();
    }

    @Override
    public GroupVersion groupVersion() {
        return new GroupVersion("api.sample.halo.run", "v1alpha1");
    }
}
