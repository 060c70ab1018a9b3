/*
 * Exposes get, update, patch and delete routes for doc trees, each documented for springdoc, with
 * the path variable name always holding the doc tree name. Each handler builds a chain that
 * resolves the owning project through getProjectBy (doc tree, then project version, then project).
 * It passes that project to ProjectPermissionService, asking READ for get and WRITE for the other
 * three. The actual operation runs through then() once that chain completes. Update, patch and
 * delete are delegated to ExtensionHandler with the DocTree scheme, while get reads the tree
 * directly from the client.
 */
package run.halo.doc.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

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
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.service.ProjectPermissionService;

@Component
@RequiredArgsConstructor
public class DocTreeEndpoint implements CustomEndpoint {

    private final ReactiveExtensionClient client;
    private final ExtensionHandler extensionHandler;
    private final ProjectPermissionService projectPermissionService;
    private final SchemeManager schemeManager;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // One springdoc tag shared by all four operations so they are grouped together in the
        // generated API docs.
        final var tag = "api.uc.doc.halo.run/v1alpha1/DocTree";
        return SpringdocRouteBuilder.route()
            .GET("doctrees/{name}", this::getDocTree, builder -> builder
                .operationId("GetDocTree")
                .description("Get doc tree by name")
                .tag(tag)
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("name")
                    .required(true)
                )
                .response(responseBuilder()
                    .implementation(DocTree.class))
            )
            .PUT("doctrees/{name}", this::updateDocTree, builder -> builder
                .operationId("UpdateDocTree")
                .description("Update doc tree by name")
                .tag(tag)
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("name")
                    .required(true)
                )
                .requestBody(requestBodyBuilder()
                    .implementation(DocTree.class))
                .response(responseBuilder()
                    .implementation(DocTree.class))
            )
            .PATCH("doctrees/{name}", this::patchDocTree, builder -> ExtensionHandler.buildPatchApiDoc(
                builder, tag, Scheme.buildFromType(DocTree.class)
            ))
            .DELETE("doctrees/{name}", this::deleteDocTree, builder -> builder
                .operationId("DeleteDocTree")
                .description("Delete doc tree by name")
                .tag(tag)
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("name")
                    .required(true)
                )
                .response(responseBuilder()
                    .responseCode("204")
                    .implementation(Void.class))
            )
            .build();
    }

    /**
     * WRITE on the owning project is required; then() discards the project and subscribes to the
     * patch only after the permission chain completes, so an error from checkPermission ends the
     * request before anything is patched.
     */
    private Mono<ServerResponse> patchDocTree(ServerRequest request) {
        var name = request.pathVariable("name");
        return getProjectBy(name)
            .flatMap(p -> projectPermissionService.checkPermission(p, Project.PermissionLevel.WRITE)
                .thenReturn(p)
            )
            .then(extensionHandler.handlePatch(request, schemeManager.get(DocTree.class)));
    }

    /**
     * Same WRITE gate as patch; the delete itself is done by ExtensionHandler, which looks the
     * tree up again by name.
     */
    private Mono<ServerResponse> deleteDocTree(ServerRequest request) {
        var name = request.pathVariable("name");
        return getProjectBy(name)
            .flatMap(p -> projectPermissionService.checkPermission(p, Project.PermissionLevel.WRITE)
                .thenReturn(p)
            )
            .then(extensionHandler.handleDelete(request, schemeManager.get(DocTree.class)));
    }

    /**
     * READ is enough here; after the check the tree is loaded again by name and written as the 200
     * body.
     */
    private Mono<ServerResponse> getDocTree(ServerRequest request) {
        var name = request.pathVariable("name");
        return getProjectBy(name)
            .flatMap(p -> projectPermissionService.checkPermission(p, Project.PermissionLevel.READ)
                .thenReturn(p)
            )
            .then(client.get(DocTree.class, name))
            .flatMap(docTree -> ServerResponse.ok().bodyValue(docTree));
    }

    /**
     * WRITE on the current owning project is checked here; if the body moves the tree to another
     * version, ExtensionHandler additionally checks WRITE on the destination project.
     */
    private Mono<ServerResponse> updateDocTree(ServerRequest request) {
        var name = request.pathVariable("name");
        return getProjectBy(name)
            .flatMap(p -> projectPermissionService.checkPermission(p, Project.PermissionLevel.WRITE)
                .thenReturn(p)
            )
            .then(extensionHandler.handleUpdate(request, schemeManager.get(DocTree.class)));
    }

    /**
     * Resolves the project owning a doc tree in three lookups: the tree gives
     * spec.projectVersionName, that version gives spec.projectName, and that name is loaded as a
     * Project; the first lookup uses fetch, the other two use get.
     */
    private Mono<Project> getProjectBy(String docTreeName) {
        return client.fetch(DocTree.class, docTreeName)
            .flatMap(docTree -> client
                .get(ProjectVersion.class, docTree.getSpec().getProjectVersionName())
                .map(version -> version.getSpec().getProjectName())
                .flatMap(projectName -> client.get(Project.class, projectName))
            );
    }

    /**
     * Group and version these routes belong to; they match the prefix of the springdoc tag above.
     */
    @Override
    public GroupVersion groupVersion() {
        return new GroupVersion("api.uc.doc.halo.run", "v1alpha1");
    }
}
