/*
 * Exposes a console API route that accepts a list of URLs and engine names and starts a batch push
 * through SearchEnginePushManager. It answers 202 at once without waiting for the pushes, answers
 * 400 when either list is null or empty, and only logs errors from the push.
 */
package run.halo.seo.tools.push;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

/**
 * Manual batch push endpoint.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ManualPushEndpoint implements CustomEndpoint {

    private final SearchEnginePushManager pushManager;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return RouterFunctions.route()
            // Batch push to multiple search engines
            .POST("/push-records/batch", request -> request.bodyToMono(BatchPushRequest.class)
                .flatMap(body -> {
                    // Both checks run before any push starts, so a rejected request triggers no
                    // network calls.
                    if (body.urls() == null || body.urls().isEmpty()) {
                        return ServerResponse.badRequest()
                            .bodyValue(new ErrorResponse("urls must not be empty"));
                    }
                    if (body.engines() == null || body.engines().isEmpty()) {
                        return ServerResponse.badRequest()
                            .bodyValue(new ErrorResponse("engines must not be empty"));
                    }
                    log.info("Manual batch push requested: {} urls to engines {}",
                        body.urls().size(), body.engines());
                    // Fire-and-forget: subscribe starts the push detached from the HTTP response,
                    // so its results are discarded and errors only reach the log. How engine names
                    // are matched is left to the manager.
                    pushManager.pushBatch(body.urls(), body.engines())
                        .subscribe(
                            result -> { },
                            error -> log.error("Manual batch push failed", error));
                    // 202 Accepted signals that the work was started, not that it finished or
                    // succeeded.
                    return ServerResponse.accepted().build();
                }))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Routes of this endpoint are registered under this API group and version.
        return GroupVersion.parseAPIVersion("console.api.seo.halo.run/v1alpha1");
    }

    /**
     * Request body; either list may arrive null when the JSON omits it, which the handler checks.
     */
    public record BatchPushRequest(List<String> urls, List<String> engines) {
    }

    /**
     * Body of the 400 responses.
     */
    public record ErrorResponse(String message) {
    }
}
