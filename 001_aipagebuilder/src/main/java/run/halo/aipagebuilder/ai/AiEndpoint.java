package run.halo.aipagebuilder.ai;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.aipagebuilder.security.PageAccess;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

/**
 * Console endpoint that hands on the AI gateway's status, so the console can tell whether AI
 * features can run before it offers them. Like the other console routes it requires a super
 * administrator.
 */
@Component
public class AiEndpoint implements CustomEndpoint {
    private final AiGateway gateway;

    public AiEndpoint(AiGateway gateway) {
        this.gateway = gateway;
    }

    /**
     * Whether AI features can run, and a message for the user when they cannot.
     */
    public record AiStatus(boolean available, String message) {
    }

    @Override
    public GroupVersion groupVersion() {
        return new GroupVersion("console.api.aipagebuilder.halo.run", "v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
                .GET("/ai/status", request -> gateway.status()
                                .flatMap(status -> ServerResponse.ok()
                                        .header("Cache-Control", "no-store").bodyValue(status)),
                        builder -> builder.operationId("getAiStatus").tag("AiPageBuilderChat")
                                .response(responseBuilder().responseCode("200")
                                        .implementation(AiStatus.class)))
                .build()
                .filter((request, next) -> PageAccess.superAdministrator()
                        .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN)))
                        .then(Mono.defer(() -> next.handle(request))));
    }
}
