/*
 * Serves the project-version API: listing a version's doc trees and languages, updating, patching
 * and deleting the version, and creating doc trees under it. Permissions are checked on the
 * version's owning Project, which each handler resolves first. Listings need READ, patching and
 * doc-tree creation need WRITE, and update and delete need ADMIN. Only after that check completes
 * does the handler run, either a lister call collected into a JSON array or a generic
 * ExtensionHandler operation with the scheme from SchemeManager.
 */
package run.halo.doc.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.model.Language;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.service.ProjectPermissionService;

/**
 * Holds only the injected collaborators supplied by the Lombok constructor, with no state kept
 * between requests.
 */
@Component
@AllArgsConstructor
public class ProjectVersionEndpoint implements CustomEndpoint {
    private final DocTreeLister docTreeLister;

    private final ReactiveExtensionClient client;

    private final ExtensionHandler extensionHandler;

    private final ProjectPermissionService projectPermissionService;

    private final SchemeManager schemeManager;

    /**
     * Routes are described for springdoc under the ProjectVersion tag; the delete operation
     * documents a 204 response without a body schema.
     */
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = "api.uc.doc.halo.run/v1alpha1/ProjectVersion";
        return SpringdocRouteBuilder.route()
            .GET("projectversions/{name}/tree", this::listDocTreeByVersion,
                builder ->
                    builder.operationId("ListDocTreeByVersion")
                        .description("List doc tree by version")
                        .tag(tag)
                        .parameter(parameterBuilder().in(ParameterIn.PATH).name("name")
                            .required(true))
                        .response(responseBuilder().implementationArray(DocTree.class))
            )
            .GET("projectversions/{name}/languages", this::listSupportedLanguages,
                builder ->
                    builder.operationId("ListSupportedLanguagesByVersion")
                        .description("List supported languages by version")
                        .tag(tag)
                        .parameter(parameterBuilder().in(ParameterIn.PATH).name("name")
                            .required(true))
                        .response(responseBuilder().implementationArray(Language.class))
            )
            .PUT("projectversions/{name}", this::updateVersion,
                builder -> builder.operationId("UpdateProjectVersion")
                    .description("Update project version")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name")
                        .required(true))
                    .requestBody(requestBodyBuilder().implementation(ProjectVersion.class))
                    .response(responseBuilder().implementation(ProjectVersion.class))
            )
            .PATCH("projectversions/{name}", this::patchVersion,
                builder -> ExtensionHandler.buildPatchApiDoc(builder, tag,
                    Scheme.buildFromType(ProjectVersion.class)))
            .DELETE("projectversions/{name}", this::deleteVersion,
                builder ->
                    builder.operationId("DeleteProjectVersion")
                        .description("Delete project version")
                        .tag(tag)
                        .parameter(parameterBuilder().in(ParameterIn.PATH).name("name")
                            .required(true))
                        .response(
                            responseBuilder().responseCode("204")
                                .description("Project version deleted successfully")
                        )

            )
            .POST("/projectversions/{name}/tree", this::createDocTree,
                builder ->
                    builder.operationId("CreateDocTree")
                        .description("Create doc tree under project version")
                        .tag(tag)
                        .parameter(parameterBuilder().in(ParameterIn.PATH).name("name")
                            .required(true))
                        .requestBody(requestBodyBuilder().implementation(DocTree.class))
                        .response(responseBuilder().implementation(DocTree.class))
            )
            .build();
    }


    /**
     * ADMIN on the owning project is required; the Mono from ExtensionHandler is subscribed only
     * after the check completes.
     */
    private Mono<ServerResponse> deleteVersion(ServerRequest request) {
        var versionName = request.pathVariable("name");
        return checkPermission(versionName, Project.PermissionLevel.ADMIN)
            .then(extensionHandler.handleDelete(request, schemeManager.get(ProjectVersion.class)));
    }


    /**
     * Patching needs only WRITE, a lower level than the ADMIN required for update or delete.
     */
    private Mono<ServerResponse> patchVersion(ServerRequest request) {
        var versionName = request.pathVariable("name");
        return checkPermission(versionName, Project.PermissionLevel.WRITE)
            .then(extensionHandler.handlePatch(request, schemeManager.get(ProjectVersion.class)));
    }

    /**
     * Doc trees are created from the request body with the DocTree scheme; the version in the path
     * serves only to find the project whose WRITE permission is checked.
     */
    private Mono<ServerResponse> createDocTree(ServerRequest request) {
        var versionName = request.pathVariable("name");
        return checkPermission(versionName, Project.PermissionLevel.WRITE)
            .then(extensionHandler.handleCreate(request, schemeManager.get(DocTree.class)));
    }

    /**
     * Full update of the version, gated by ADMIN on its project like delete.
     */
    private Mono<ServerResponse> updateVersion(ServerRequest request) {
        var versionName = request.pathVariable("name");
        return checkPermission(versionName, Project.PermissionLevel.ADMIN)
            .then(extensionHandler.handleUpdate(request,
                schemeManager.get(ProjectVersion.class)));
    }

    /**
     * Unlike the project-level listing, languages here are neither sorted nor deduplicated: each
     * language doc tree of this version becomes one Language (title, slug, permalink) in the
     * lister's order.
     */
    private Mono<ServerResponse> listSupportedLanguages(ServerRequest request) {
        var projectVersionName = request.pathVariable("name");
        return checkPermission(projectVersionName, Project.PermissionLevel.READ)
            .then(docTreeLister.listAllLanguagesUnderVersion(projectVersionName)
                .map(docTree -> new Language()
                    .setLabel(docTree.getSpec().getTitle())
                    .setLanguage(docTree.getSpec().getSlug())
                    .setLink(docTree.getStatus().getPermalink()))
                .collectList()
                .flatMap(languages -> ServerResponse.ok().bodyValue(languages)));
    }

    /**
     * Returns every doc tree of the version as one array once READ passes; a version without trees
     * gives an empty array.
     */
    private Mono<ServerResponse> listDocTreeByVersion(ServerRequest request) {
        var versionName = request.pathVariable("name");
        return checkPermission(versionName, Project.PermissionLevel.READ)
            .then(docTreeLister.listByVersion(versionName)
                .collectList()
                .flatMap(trees -> ServerResponse.ok().bodyValue(trees)));
    }

    // Resolves the owning project of the version and checks the permission against it
    private Mono<Void> checkPermission(String versionName,
        Project.PermissionLevel permissionLevel) {
        // Two lookups come before the check: the version by name, then its project through
        // spec.projectName. An error from either lookup or from the check reaches the caller's
        // then and skips the handler.
        return client.get(ProjectVersion.class, versionName)
            .flatMap(version -> {
                var projectName = version.getSpec().getProjectName();
                return client.get(Project.class, projectName);
            })
            .flatMap(project -> projectPermissionService.checkPermission(project, permissionLevel));
    }

    /**
     * Same group/version as ProjectEndpoint, so both sets of routes share one API group.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.uc.doc.halo.run/v1alpha1");
    }
}
