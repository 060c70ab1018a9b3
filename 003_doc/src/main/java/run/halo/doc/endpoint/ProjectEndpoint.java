/*
 * Serves the project API of the doc plugin as functional WebFlux routes, each described for the
 * springdoc OpenAPI document. Most handlers read the project name from the path, load the Project,
 * and pass it through ProjectPermissionService before doing any work. Reads and renders need READ,
 * while update, patch, delete and version creation need ADMIN. Writes are handed to
 * ExtensionHandler together with the scheme looked up in SchemeManager, so this class only guards
 * and routes them. The version and language listings stream from the lister services and collect
 * each stream into one JSON array per response.
 */
package run.halo.doc.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Comparator;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.router.SortableRequest;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.model.Language;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.service.ProjectPermissionService;
import run.halo.doc.service.ProjectVersionLister;
import run.halo.doc.utils.MarkdownUtils;

/**
 * All collaborators are final fields filled by the Lombok-generated constructor, so handlers keep
 * no per-request state on the instance.
 */
@Component
@AllArgsConstructor
public class ProjectEndpoint implements CustomEndpoint {
    private final ProjectVersionLister projectVersionLister;

    private final DocTreeLister docTreeLister;

    private final ReactiveExtensionClient client;

    private final ProjectPermissionService projectPermissionService;

    /**
     * Runs the generic create, update, patch and delete for an extension type once it is given
     * that type's scheme; every mutating route here ends in one of its handle methods.
     */
    private final ExtensionHandler extensionHandler;

    /**
     * Supplies the registered scheme for Project or ProjectVersion that each ExtensionHandler call
     * is given.
     */
    private final SchemeManager schemeManager;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // One OpenAPI tag groups every operation below; it is the group/version returned by
        // groupVersion followed by the kind.
        final var tag = "api.uc.doc.halo.run/v1alpha1/Project";
        // Each route pairs a method, path and handler with a lambda that only describes the
        // operation (operationId, path parameter, body and response shape) for the OpenAPI
        // document; the PATCH description is built by ExtensionHandler from the Project scheme
        // instead.
        return SpringdocRouteBuilder.route()
            .GET("projects/{name}/languages", this::listSupportedLanguages,
                builder -> builder.operationId("ListSupportedLanguagesByProject")
                    .description("List all supported languages by project")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name")
                        .required(true))
                    .response(responseBuilder().implementationArray(Language.class)))
            .GET("projects/{name}/versions", this::listProjectVersions,
                builder -> builder.operationId("ListProjectVersions")
                    .description("List all versions of a project")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name")
                        .required(true))
                    .response(responseBuilder().implementationArray(ProjectVersion.class)))
            .POST("projects/{name}/versions", this::createVersion,
                builder -> builder.operationId("CreateProjectVersion")
                    .description("Create a project version")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name")
                        .required(true))
                    .requestBody(requestBodyBuilder().implementation(ProjectVersion.class))
                    .response(responseBuilder().implementation(ProjectVersion.class)))
            .GET("projects", this::listProjects,
                builder -> builder.operationId("ListProjects")
                    .description("List all projects")
                    .tag(tag)
                    .response(responseBuilder().implementationArray(Project.class)))
            .GET("projects/{name}", this::getProject,
                builder -> builder.operationId("GetProject")
                    .description("Get a project")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name")
                        .required(true))
                    .response(responseBuilder().implementation(Project.class)))
            .POST("projects/{name}/markdown", this::renderMarkdown,
                builder -> builder.operationId("RenderMarkdown")
                    .description("Render markdown content under a project")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name")
                        .required(true))
                    .requestBody(requestBodyBuilder().implementation(MarkdownRequest.class))
                    .response(responseBuilder().implementation(String.class)))
            .PUT("projects/{name}", this::updateProject,
                builder -> builder.operationId("UpdateProject")
                    .description("Update a project")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name")
                        .required(true))
                    .requestBody(requestBodyBuilder().implementation(Project.class))
                    .response(responseBuilder().implementation(Project.class)))
            .PATCH("projects/{name}", this::patchProject,
                builder -> ExtensionHandler.buildPatchApiDoc(builder, tag,
                    Scheme.buildFromType(Project.class)))
            .POST("projects", this::createProject,
                builder -> builder.operationId("CreateProject")
                    .description("Create a project")
                    .tag(tag)
                    .requestBody(requestBodyBuilder().implementation(Project.class))
                    .response(responseBuilder().implementation(Project.class)))
            .DELETE("projects/{name}", this::deleteProject,
                builder -> builder.operationId("DeleteProject")
                    .description("Delete a project")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name")
                        .required(true))
                    .response(responseBuilder().implementation(Project.class)))
            .build();
    }

    /**
     * Body of the markdown route: a single field carrying the raw markdown source.
     */
    public record MarkdownRequest(String markdown) {
    }

    /**
     * Requires READ on the project; the request body is read only after the check succeeds, then
     * rendered to HTML by MarkdownUtils and sent back as a plain string body.
     */
    private Mono<ServerResponse> renderMarkdown(ServerRequest request) {
        var projectName = request.pathVariable("name");
        return getProjectWithPermissionCheck(projectName, Project.PermissionLevel.READ)
            .flatMap(proj ->
                request.bodyToMono(MarkdownRequest.class)
                    .map(markdownReq -> MarkdownUtils.renderMarkdown(markdownReq.markdown()))
                    .flatMap(html -> ServerResponse.ok().bodyValue(html)));
    }

    /**
     * Returns the stored Project itself once the READ check passes.
     */
    private Mono<ServerResponse> getProject(ServerRequest request) {
        var projectName = request.pathVariable("name");
        return getProjectWithPermissionCheck(projectName, Project.PermissionLevel.READ)
            .flatMap(project -> ServerResponse.ok().bodyValue(project));
    }

    /**
     * Needs ADMIN on the project named in the path; the new version comes entirely from the
     * request body and is created by ExtensionHandler with the ProjectVersion scheme, while the
     * loaded project serves only as the gate.
     */
    private Mono<ServerResponse> createVersion(ServerRequest request) {
        var projectName = request.pathVariable("name");
        return getProjectWithPermissionCheck(projectName, Project.PermissionLevel.ADMIN)
            .flatMap(project ->
                extensionHandler.handleCreate(request, schemeManager.get(ProjectVersion.class)));
    }

    /**
     * ADMIN is checked against the stored project before ExtensionHandler applies the patch; the
     * fetched copy is not used further, and the handler works from the request itself.
     */
    private Mono<ServerResponse> patchProject(ServerRequest request) {
        var projectName = request.pathVariable("name");
        return getProjectWithPermissionCheck(projectName, Project.PermissionLevel.ADMIN)
            .flatMap(existing ->
                extensionHandler.handlePatch(request, schemeManager.get(Project.class)));
    }

    /**
     * Deletion is gated by ADMIN on the existing project, then delegated to ExtensionHandler with
     * the Project scheme.
     */
    private Mono<ServerResponse> deleteProject(ServerRequest request) {
        var projectName = request.pathVariable("name");
        return getProjectWithPermissionCheck(projectName, Project.PermissionLevel.ADMIN)
            .flatMap(existing ->
                extensionHandler.handleDelete(request, schemeManager.get(Project.class)));
    }

    /**
     * No project lookup or permission check runs on this route; the request goes straight to
     * ExtensionHandler with the Project scheme.
     */
    private Mono<ServerResponse> createProject(ServerRequest request) {
        return extensionHandler.handleCreate(request, schemeManager.get(Project.class));
    }

    /**
     * Same gate as patch: ADMIN on the existing project named in the path, then a full update
     * through ExtensionHandler.
     */
    private Mono<ServerResponse> updateProject(ServerRequest request) {
        var projectName = request.pathVariable("name");
        return getProjectWithPermissionCheck(projectName, Project.PermissionLevel.ADMIN)
            .flatMap(existing ->
                extensionHandler.handleUpdate(request, schemeManager.get(Project.class)));
    }

    /**
     * Shared guard for handlers that need the Project: it loads the Project by name, runs the
     * permission check, and re-emits the same Project only when the check completes; an error from
     * the lookup or the check ends the chain, so the caller's flatMap never runs.
     */
    private Mono<Project> getProjectWithPermissionCheck(String projectName,
        Project.PermissionLevel requiredPermission) {
        return client.get(Project.class, projectName)
            .flatMap(existing -> projectPermissionService.checkPermission(
                existing,
                requiredPermission).thenReturn(existing));
    }

    /**
     * Collects the version stream into one list so the response is a single JSON array; a project
     * with no versions yields an empty array.
     */
    private Mono<ServerResponse> listProjectVersions(ServerRequest request) {
        var projectName = request.pathVariable("name");
        return listProjectVersions(projectName)
            .collectList()
            .flatMap(versions -> ServerResponse.ok().bodyValue(versions));
    }

    /**
     * Checks READ by project name rather than on a loaded Project, then uses thenMany to switch to
     * the version lister, so versions are listed only after the check completes without error.
     */
    private Flux<ProjectVersion> listProjectVersions(String projectName) {
        return projectPermissionService.checkPermission(projectName,
                Project.PermissionLevel.READ)
            .thenMany(projectVersionLister.listByProjectName(projectName));
    }

    private Mono<ServerResponse> listProjects(ServerRequest serverRequest) {
        // SortableRequest derives the list options and sort order for the client from the
        // request's exchange.
        var query = new SortableRequest(serverRequest.exchange());
        // filterWhen drops projects the caller cannot READ instead of failing the request, so the
        // result is the readable subset, possibly empty.
        return client.listAll(
                Project.class,
                query.toListOptions(),
                query.getSort())
            .filterWhen(project ->
                projectPermissionService.hasPermission(project, Project.PermissionLevel.READ))
            .collectList()
            .flatMap(list -> ServerResponse.ok().bodyValue(list));
    }

    private Mono<ServerResponse> listSupportedLanguages(ServerRequest request) {
        var projectName = request.pathVariable("name");
        // The inner Mono is built when this line runs, but then(...) subscribes to it only after
        // the READ check completes.
        return projectPermissionService.checkPermission(projectName,
                Project.PermissionLevel.READ)
            .then(listSupportedLanguages(projectName))
            .flatMap(languages -> ServerResponse.ok().bodyValue(languages));
    }

    /**
     * Merges languages across every version of the project: each version's language doc trees
     * become Language entries (title as label, slug as language, permalink as link), are sorted by
     * slug and cut to one per slug. For example, versions holding en and zh, and en again, give
     * en, en, zh after sorting and return en, zh.
     */
    private Mono<List<Language>> listSupportedLanguages(String projectName) {
        return projectVersionLister.listByProjectName(projectName)
            .flatMap(version ->
                docTreeLister.listAllLanguagesUnderVersion(version.getMetadata().getName()))
            .map(docTree -> new Language()
                .setLabel(docTree.getSpec().getTitle())
                .setLanguage(docTree.getSpec().getSlug())
                .setLink(docTree.getStatus().getPermalink()))
            .sort(Comparator.comparing(Language::getLanguage))
            .distinct(Language::getLanguage)
            .collectList();
    }

    /**
     * Matches the group/version in the tag above and in ProjectVersionEndpoint, so both endpoints
     * register under the same API group.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.uc.doc.halo.run/v1alpha1");
    }
}
