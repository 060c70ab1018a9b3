/*
 * Adds a console route that reports whether the plugin is licensed, taking the flag from
 * LicenseService and wrapping it in a LicenseStatus body.
 */
package run.halo.post.resrict.read.starter.endpoint.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.post.resrict.read.starter.entity.response.LicenseStatus;
import run.halo.post.resrict.read.starter.service.LicenseService;

@Component
@RequiredArgsConstructor
public class LicenseConsoleEndpoint implements CustomEndpoint {
    /**
     * Swagger tag for the license operations in the generated API docs.
     */
    private final String tag = "console.post.restrict.halo.run/v1alpha1/License";
    private final LicenseService licenseService;

    @Override
    public GroupVersion groupVersion() {
        // This group and version prefix every route of the endpoint.
        return GroupVersion.parseAPIVersion("console.post.restrict.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // GET /license/status maps the boolean from isLicensed into a LicenseStatus and answers
        // 200 with it. If isLicensed completes empty, neither the map nor the flatMap step runs.
        return SpringdocRouteBuilder.route()
            .GET("/license/status", request -> licenseService.isLicensed()
                .map(LicenseStatus::new)
                .flatMap(status -> ServerResponse.ok().bodyValue(status)),
                builder -> builder.operationId("GetV1alpha1LicenseStatus")
                        .tag(tag)
                        .response(responseBuilder().implementation(LicenseStatus.class))
                        .description("Get plugin license status")
            )
            .build();
    }
}
