/*
 * Reports license status and quota usage through one GET route. Without a projectName query
 * parameter it answers for the site's project count and requires a super admin. With one, it
 * answers for that project's version count and requires READ on the project. The permission Mono
 * runs first, then license status and usage are fetched together and folded into an Entitlements
 * record saying whether one more item may be created.
 */
package run.halo.doc.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.CheckLicense;
import run.halo.doc.extensions.Project;
import run.halo.doc.infra.PermissionDeniedException;
import run.halo.doc.service.EntitlementService;
import run.halo.doc.service.ProjectPermissionService;

@Component
@RequiredArgsConstructor
public class EntitlementEndpoint implements CustomEndpoint {

    private final EntitlementService entitlements;
    private final ReactiveExtensionClient client;
    private final ProjectPermissionService permissions;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("entitlements", this::get, builder -> builder
                .operationId("GetEntitlements")
                .tag("api.uc.doc.halo.run/v1alpha1/Entitlement")
                .description("Get site project quota or a project's version quota")
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("projectName")
                )
                .response(responseBuilder()
                    .implementation(Entitlements.class))
            )
            .build();
    }

    private Mono<ServerResponse> get(ServerRequest request) {
        var projectName = request.queryParam("projectName").orElse(null);
        // A missing query parameter becomes null, which selects the site-wide branch here and
        // again when choosing the count below; a named project whose READ check returns false
        // fails with PermissionDeniedException.
        var permission = projectName == null
            ? entitlements.requireSuperAdmin()
            : client.get(Project.class, projectName)
                .flatMap(project -> permissions.hasPermission(project, Project.PermissionLevel.READ))
                .flatMap(allowed -> allowed
                    ? Mono.<Void>empty()
                    : Mono.<Void>error(new PermissionDeniedException("Project READ permission is required"))
                );
        // Mono.defer keeps the zip from being built until the permission Mono has completed empty,
        // so license status and counts are not requested for a caller who failed the check.
        return permission
            .then(Mono.defer(() -> Mono.zip(
                entitlements.licenseStatus(),
                projectName == null ? entitlements.projectCount() : entitlements.versionCount(projectName)
            )))
            .map(values -> {
                var status = values.getT1();
                var usage = values.getT2();
                // Unlicensed installs get a fixed limit of 1 and may create only while usage is
                // below it: usage 0 gives limit 1 and canCreate true, usage 1 gives canCreate
                // false. A licensed install gets a null limit and canCreate true whatever the
                // usage.
                var licensed = status == CheckLicense.Status.LICENSED;
                return new Entitlements(
                    status,
                    usage,
                    licensed ? null : 1,
                    licensed || usage < 1L
                );
            })
            .flatMap(body -> ServerResponse.ok().bodyValue(body));
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.uc.doc.halo.run/v1alpha1");
    }

    /**
     * Response body; limit is null when no cap applies, and usage counts projects or versions
     * depending on whether projectName was given.
     */
    public record Entitlements(
        CheckLicense.Status licenseStatus,
        long usage,
        Integer limit,
        boolean canCreate
    ) {}
}
