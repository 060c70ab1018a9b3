/*
 * Provides generic create, update, patch and delete handling for extension resources received as
 * Unstructured JSON, with a Scheme telling which kind is expected. Create and update check the
 * body's group-version-kind against the scheme and the name against the path, then add
 * kind-specific rules. Projects need a super admin and quota; project versions need project ADMIN
 * and quota in the target project. Doc trees must name the version given in the path, or need
 * WRITE on the destination project when moved. Patch applies a JSON Patch to the stored resource
 * and sends the result through the same update path, so patched and replaced resources pass
 * identical checks.
 */
package run.halo.doc.endpoint;

import static io.swagger.v3.core.util.RefUtils.constructRef;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import com.github.fge.jsonpatch.JsonPatch;
import com.github.fge.jsonpatch.JsonPatchException;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.net.URI;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;
import org.springframework.web.server.UnsupportedMediaTypeStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.Unstructured;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.infra.ExtensionConvertException;
import run.halo.doc.infra.NotFoundException;
import run.halo.doc.infra.PermissionDeniedException;
import run.halo.doc.service.EntitlementService;
import run.halo.doc.service.ProjectPermissionService;

@Component
@RequiredArgsConstructor
public class ExtensionHandler {

    /**
     * Only media type accepted for PATCH bodies; it is compared with isCompatibleWith, which looks
     * at type and subtype, so parameters such as a charset still match.
     */
    private static final MediaType JSON_PATCH_MEDIA_TYPE = MediaType.valueOf("application/json-patch+json");

    private final ReactiveExtensionClient client;
    private final EntitlementService entitlements;
    private final ProjectPermissionService permissions;

    /**
     * Fills springdoc metadata for a PATCH route from a scheme: operation id and description come
     * from the kind (a kind DocTree gives patchDocTree), the body references the JsonPatch schema
     * under the JSON Patch media type, and the 200 response uses the scheme's Java type.
     */
    public static void buildPatchApiDoc(Builder builder, String tag, Scheme scheme) {
        var gvk = scheme.groupVersionKind();
        var kind = gvk.kind();
        builder.operationId("patch" + kind)
            .description("Patch " + kind)
            .tag(tag)
            .parameter(parameterBuilder()
                .in(ParameterIn.PATH)
                .name("name")
                .description("Name of " + scheme.singular())
            )
            .requestBody(requestBodyBuilder()
                .content(contentBuilder()
                    .mediaType("application/json-patch+json")
                    .schema(schemaBuilder()
                        .ref(constructRef("JsonPatch")))
                )
            )
            .response(responseBuilder()
                .responseCode("200")
                .description("Response " + scheme.singular() + " patched just now")
                .implementation(scheme.type())
            );
    }


    /**
     * Reads the body, rejects an empty one, validates its kind and applies the per-type rules
     * before client.create; the 201 Location is built as /apis/{group}/{version}/{plural}/{name}
     * from the scheme and the stored name. validateKind throws inside flatMap, which Reactor turns
     * into an error signal.
     */
    public Mono<ServerResponse> handleCreate(@NonNull ServerRequest request,
        Scheme scheme) {
        return request.bodyToMono(Unstructured.class)
            .switchIfEmpty(Mono.error(new ExtensionConvertException(
                "Cannot read body to " + scheme.groupVersionKind())))
            .flatMap(resource -> {
                validateKind(resource, scheme);
                // Projects need a super admin first; the quota check with a null project name
                // (site-wide count) and the create are wrapped in the supplier handed to
                // entitlements.admit, and Mono.defer keeps create from being built until the quota
                // check completes.
                if (scheme.type() == Project.class) {
                    return entitlements.requireSuperAdmin()
                        .then(entitlements.admit(() -> entitlements.checkQuota(null)
                            .then(Mono.defer(() -> client.create(resource)))
                        ));
                }
                // For versions the path variable is the project name and the body's
                // spec.projectName must equal it, so the ADMIN and quota checks apply to the same
                // project the version is created in.
                if (scheme.type() == ProjectVersion.class) {
                    var projectName = request.pathVariable("name");
                    var version = Unstructured.OBJECT_MAPPER.convertValue(resource, ProjectVersion.class);
                    if (version.getSpec() == null
                        || !Objects.equals(projectName, version.getSpec().getProjectName())) {
                        return Mono.error(new ServerWebInputException("Project does not match path"));
                    }
                    return requireProjectAdmin(projectName)
                        .then(entitlements.admit(() -> entitlements.checkQuota(projectName)
                            .then(Mono.defer(() -> client.create(resource)))
                        ));
                }
                // For doc trees the path variable is the project version name and must equal
                // spec.projectVersionName; no permission check is made in this method.
                if (scheme.type() == DocTree.class) {
                    var tree = Unstructured.OBJECT_MAPPER.convertValue(resource, DocTree.class);
                    if (tree.getSpec() == null
                        || !Objects.equals(request.pathVariable("name"), tree.getSpec().getProjectVersionName())) {
                        return Mono.error(new ServerWebInputException("Version does not match path"));
                    }
                }
                return client.create(resource);
            })
            .flatMap(createdExt ->
                ServerResponse.created(URI.create("/apis/" + scheme.groupVersionKind().group() + "/"
                        + scheme.groupVersionKind().version() + "/" + scheme.plural()
                        + "/" + createdExt.getMetadata().getName()))
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(createdExt)
            );
    }

    /**
     * The filter drops bodies with no metadata, a blank name or a name different from the path;
     * switchIfEmpty turns that, or an empty body, into a ServerWebInputException (a 400 in
     * Spring).
     */
    Mono<ServerResponse> handleUpdate(ServerRequest request, Scheme scheme) {
        var name = request.pathVariable("name");
        return request.bodyToMono(Unstructured.class)
            // validate request name
            .filter(unstructured ->
                unstructured.getMetadata() != null
                    && StringUtils.hasText(unstructured.getMetadata().getName())
                    && Objects.equals(unstructured.getMetadata().getName(), name)
            )
            .switchIfEmpty(Mono.error(new ServerWebInputException(
                "Cannot read body to " + scheme.groupVersionKind())))
            .flatMap(resource -> update(resource, scheme, name))
            .flatMap(updated -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(updated)
            );
    }

    /**
     * Loads the named resource of the scheme's type, deletes it and returns the client's result
     * with 200 and JSON content.
     */
    public Mono<ServerResponse> handleDelete(ServerRequest request, Scheme scheme) {
        var name = request.pathVariable("name");
        return client.get(scheme.type(), name)
            .flatMap(client::delete)
            .flatMap(deleted -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(deleted)
            );
    }

    /**
     * The content type is checked before the body is read. An absent header gives
     * UnsupportedMediaTypeStatusException with a null type, and an incompatible one is rejected
     * the same way, listing the accepted type.
     */
    public Mono<ServerResponse> handlePatch(ServerRequest request, Scheme scheme) {
        var name = request.pathVariable("name");
        var contentTypeOpt = request.headers().contentType();
        if (contentTypeOpt.isEmpty()) {
            return Mono.error(new UnsupportedMediaTypeStatusException(
                (MediaType) null, List.of(JSON_PATCH_MEDIA_TYPE))
            );
        }
        var contentType = contentTypeOpt.get();
        if (!contentType.isCompatibleWith(JSON_PATCH_MEDIA_TYPE)) {
            return Mono.error(new UnsupportedMediaTypeStatusException(
                contentType, List.of(JSON_PATCH_MEDIA_TYPE))
            );
        }
        // An empty body and a resource that fetch cannot find become explicit errors, so the chain
        // cannot complete without a response.
        return request.bodyToMono(JsonPatch.class)
            .switchIfEmpty(Mono.error(new ServerWebInputException("Request body required.")))
            .flatMap(jsonPatch -> client.fetch(scheme.groupVersionKind(), name)
                .switchIfEmpty(Mono.error(() -> new NotFoundException(
                    "Extension " + scheme.groupVersionKind()
                        + "/" + name + " was not found."))
                )
                .flatMap(unstructured -> {
                    // The stored resource becomes a JSON tree, is patched and is mapped back to
                    // Unstructured. For example, a replace at /spec/projectName on a version gives
                    // a body that update() treats as a move. A failed patch operation is returned
                    // as an error signal instead of escaping the lambda.
                    try {
                        var source = Unstructured.OBJECT_MAPPER.valueToTree(unstructured);
                        var patched = jsonPatch.apply(source);
                        var resource = Unstructured.OBJECT_MAPPER.convertValue(patched, Unstructured.class);
                        return update(resource, scheme, name);
                    } catch (JsonPatchException e) {
                        return Mono.error(e);
                    }
                })
            )
            .flatMap(updated -> ServerResponse.ok()
                .bodyValue(updated)
            );
    }

    /**
     * Throws instead of returning an error Mono; every caller runs it inside flatMap, so the throw
     * reaches the subscriber as an error. It compares group, version and kind together.
     */
    private void validateKind(Unstructured resource, Scheme scheme) {
        if (!scheme.groupVersionKind().equals(resource.groupVersionKind())) {
            throw new ServerWebInputException("Resource kind does not match endpoint");
        }
    }

    /**
     * Shared by update and patch: kind and name are checked again, then the code branches by type,
     * and kinds other than DocTree and ProjectVersion go straight to client.update.
     */
    private Mono<Unstructured> update(Unstructured resource, Scheme scheme, String name) {
        validateKind(resource, scheme);
        if (resource.getMetadata() == null || !Objects.equals(name, resource.getMetadata().getName())) {
            return Mono.error(new ServerWebInputException("Resource name does not match path"));
        }
        // WRITE on the tree's current project is checked by DocTreeEndpoint before this runs; here
        // only the destination version matters.
        if (scheme.type() == DocTree.class) {
            var tree = Unstructured.OBJECT_MAPPER.convertValue(resource, DocTree.class);
            var destination = tree.getSpec() == null ? null : tree.getSpec().getProjectVersionName();
            return client.get(DocTree.class, name)
                .flatMap(existing -> {
                    var current = existing.getSpec() == null ? null : existing.getSpec().getProjectVersionName();
                    // Example: stored version v1 and body v1 give a plain update; body v2 needs
                    // WRITE on the project owning v2, then updates; a blank body version gives
                    // "Version is required".
                    if (Objects.equals(current, destination)) {
                        return client.update(resource);
                    }
                    if (!StringUtils.hasText(destination)) {
                        return Mono.error(new ServerWebInputException("Version is required"));
                    }
                    // moving a doc tree to another version needs write rights on the destination project
                    return requireVersionWrite(destination)
                        .then(Mono.defer(() -> client.update(resource)));
                });
        }
        if (scheme.type() != ProjectVersion.class) {
            return client.update(resource);
        }
        // A version must always name a project; a null spec or blank projectName is rejected
        // before any lookup.
        var version = Unstructured.OBJECT_MAPPER.convertValue(resource, ProjectVersion.class);
        if (version.getSpec() == null || !StringUtils.hasText(version.getSpec().getProjectName())) {
            return Mono.error(new ServerWebInputException("Project is required"));
        }
        // The whole compare-and-update runs inside entitlements.admit. Keeping the project updates
        // directly. A move from p1 to p2 needs ADMIN on p1, ADMIN on p2 and quota in p2, checked
        // in that order, and the update is deferred until all three pass.
        return entitlements.admit(() -> client.get(ProjectVersion.class, name)
            .flatMap(existing -> {
                var destination = version.getSpec().getProjectName();
                if (Objects.equals(existing.getSpec().getProjectName(), destination)) {
                    return client.update(resource);
                }
                // moving a version to another project needs admin rights on both and quota in the destination
                return requireProjectAdmin(existing.getSpec().getProjectName())
                    .then(requireProjectAdmin(destination))
                    .then(entitlements.checkQuota(destination))
                    .then(Mono.defer(() -> client.update(resource)));
            })
        );
    }

    /**
     * Resolves version to project and demands WRITE; hasPermission returning false becomes
     * PermissionDeniedException, and true completes empty so callers can chain with then().
     */
    private Mono<Void> requireVersionWrite(String versionName) {
        return client.get(ProjectVersion.class, versionName)
            .flatMap(version -> client.get(Project.class, version.getSpec().getProjectName()))
            .flatMap(project -> permissions.hasPermission(project, Project.PermissionLevel.WRITE))
            .flatMap(allowed -> allowed
                ? Mono.<Void>empty()
                : Mono.<Void>error(new PermissionDeniedException("Project WRITE permission is required"))
            );
    }

    /**
     * Same pattern with ADMIN on a project named directly; used for version creation and for both
     * ends of a version move.
     */
    private Mono<Void> requireProjectAdmin(String name) {
        return client.get(Project.class, name)
            .flatMap(project -> permissions.hasPermission(project, Project.PermissionLevel.ADMIN))
            .flatMap(allowed -> allowed
                ? Mono.<Void>empty()
                : Mono.<Void>error(new PermissionDeniedException("Project ADMIN permission is required"))
            );
    }
}
