/*
 * Serves the user-centre doc API: creating or updating drafts, editing and reading head content,
 * publishing, and listing, reading, deleting or reverting to content snapshots. Almost every
 * handler follows the same path. It reads the doc name from the URL, loads the Doc, and resolves
 * its doc tree to the owning Project through DocTree, then ProjectVersion, then Project. It then
 * asks the permission service for READ (reads) or WRITE (changes) on that project. Only after that
 * check completes does it call DocService or read the snapshot. An error from any lookup or from
 * the permission check ends the chain, so the service call is never reached.
 */
package run.halo.doc.endpoint;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springframework.web.reactive.function.server.ServerResponse.ok;

import java.util.Objects;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import org.springframework.web.server.ServerWebInputException;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.Project.PermissionLevel;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.model.Content;
import run.halo.doc.model.DocWithContent;
import run.halo.doc.model.ListedSnapshotDto;
import run.halo.doc.service.DocService;
import run.halo.doc.service.ProjectPermissionService;

/**
 * Registered as a Spring bean so its routes are picked up as a custom endpoint; Lombok builds the
 * constructor that injects the three collaborators below.
 */
@Component
@AllArgsConstructor
public class DocEndpoint implements CustomEndpoint {

    /**
     * Decides whether the current caller holds a given permission level on a project; used by
     * every handler through checkPermission.
     */
    private final ProjectPermissionService projectPermissionService;
    /**
     * Used for every direct resource lookup here: docs, snapshots, doc trees, project versions and
     * projects.
     */
    private final ReactiveExtensionClient client;
    /**
     * Holds the doc and snapshot logic that runs after the permission check has passed.
     */
    private final DocService docService;

    /**
     * Builds every route together with its springdoc metadata, so each path, its handler and its
     * documented request and response types stay side by side.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Shared tag that groups all these operations under one heading in the generated API docs;
        // its prefix is the same group and version that groupVersion returns.
        final var tag = "api.uc.doc.halo.run/v1alpha1/Doc";
        return SpringdocRouteBuilder.route()
            .POST("docs", this::draftDoc,
                builder -> builder.operationId("CreateOrUpdateDoc")
                    .description("Create or update a doc")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .implementation(DocRequest.class))
                    .response(responseBuilder()
                        .implementation(DocWithContent.class)))
            .PUT("docs/{name}/head-content", this::updateDocContent,
                builder -> builder.operationId("UpdateDocContent")
                    .description("Update doc content by doc name.")
                    .tag(tag)
                    .parameter(
                        parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .requestBody(requestBodyBuilder().implementation(Content.class))
                    .response(responseBuilder().implementation(DocWithContent.class)))
            .PUT("docs/{name}/publish", this::publishDoc,
                builder -> builder.operationId("PublishDoc")
                    .description("Publish a doc")
                    .tag(tag)
                    .parameter(
                        parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .response(responseBuilder().implementation(Doc.class)))
            .PUT("docs/{name}/unpublish", this::unpublishDoc,
                builder -> builder.operationId("unpublishDoc")
                    .description("Unpublish a doc")
                    .tag(tag)
                    .parameter(
                        parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .response(responseBuilder().implementation(Doc.class))
            )
            .PUT("docs/{name}/revert-content", this::revertToSpecifiedSnapshot,
                builder -> builder.operationId("RevertToSpecifiedSnapshotForDoc")
                    .description("Revert to specified snapshot for doc content.")
                    .tag(tag)
                    .parameter(
                        parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .requestBody(requestBodyBuilder().implementation(RevertSnapshotParam.class))
                    .response(responseBuilder().implementation(Doc.class)))
            .GET("docs/{name}/head-content", this::getHeadContent,
                builder -> builder.operationId("GetHeadContent")
                    .description("Get head content by doc name.")
                    .tag(tag)
                    .parameter(
                        parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .response(responseBuilder().implementation(ContentResult.class)))
            .GET("docs/{name}/content", this::getContent,
                builder -> builder.operationId("GetDocContent")
                    .description("Get content by doc and snapshot name.")
                    .tag(tag)
                    .parameter(
                        parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .parameter(
                        parameterBuilder().in(ParameterIn.QUERY).name("snapshotName").required(true))
                    .response(responseBuilder().implementation(ContentResult.class)))
            .DELETE("docs/{name}/content", this::deleteContent,
                builder -> builder.operationId("DeleteDocContent")
                    .description("Delete content snapshot by doc and snapshot name.")
                    .tag(tag)
                    .parameter(
                        parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .parameter(
                        parameterBuilder().in(ParameterIn.QUERY).name("snapshotName").required(true))
                    .response(responseBuilder().implementation(ContentResult.class)))
            .GET("docs/{name}/snapshot", this::listSnapshots,
                builder -> builder.operationId("ListDocSnapshots")
                    .description("List all snapshots for doc content.")
                    .tag(tag)
                    .parameter(
                        parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .response(responseBuilder().implementationArray(ListedSnapshotDto.class))
            )
            .GET("docs/{name}", this::getDoc,
                builder -> builder.operationId("GetDoc")
                    .description("Get doc by name.")
                    .tag(tag)
                    .parameter(
                        parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .response(responseBuilder().implementation(Doc.class)))
            .build();
    }

    /**
     * The doc is loaded only to learn its doc tree for the READ check; snapshots are then listed
     * by doc name. collectList turns a doc with no snapshots into a 200 response with an empty
     * array.
     */
    private Mono<ServerResponse> listSnapshots(ServerRequest request) {
        var docName = request.pathVariable("name");
        return client.get(Doc.class, docName)
            .flatMap(doc -> checkReadPermission(doc.getSpec().getDocTreeName()).thenReturn(doc))
            .flatMapMany(doc -> docService.listSnapshots(docName))
            .collectList()
            .flatMap(snapshots -> ok().bodyValue(snapshots));
    }

    private Mono<ServerResponse> getContent(ServerRequest request) {
        var docName = request.pathVariable("name");
        // A missing snapshotName query parameter is a bad request (400), refused before the doc is
        // looked up.
        var snapshotName = request.queryParam("snapshotName")
            .orElseThrow(() -> new ServerWebInputException("snapshotName is required"));
        // Requires READ on the doc's project; the body echoes the requested snapshot name together
        // with the content DocService returns for it.
        return client.get(Doc.class, docName)
            .flatMap(doc -> checkReadPermission(doc.getSpec().getDocTreeName()).thenReturn(doc))
            .flatMap(doc -> docService.getContent(docName, snapshotName))
            .map(content -> toContentResult(snapshotName, content))
            .flatMap(result -> ok().bodyValue(result));
    }

    private Mono<ServerResponse> deleteContent(ServerRequest request) {
        var docName = request.pathVariable("name");
        // Same as getContent: without snapshotName this is refused (400) before the doc is looked
        // up or any permission is checked.
        var snapshotName = request.queryParam("snapshotName")
            .orElseThrow(() -> new ServerWebInputException("snapshotName is required"));
        // Deleting needs WRITE. The response still carries a ContentResult, built from the content
        // DocService returns for the deleted snapshot.
        return client.get(Doc.class, docName)
            .flatMap(doc -> checkWritePermission(doc.getSpec().getDocTreeName()).thenReturn(doc))
            .flatMap(doc -> docService.deleteContent(docName, snapshotName))
            .map(content -> toContentResult(snapshotName, content))
            .flatMap(result -> ok().bodyValue(result));
    }

    /**
     * Reverts the doc's content to an existing snapshot, whose name comes from the JSON body
     * rather than the query string.
     */
    private Mono<ServerResponse> revertToSpecifiedSnapshot(ServerRequest request) {
        var docName = request.pathVariable("name");
        // The body is parsed before the doc is looked up. If the body is empty, the chain
        // completes without building any response.
        return request.bodyToMono(RevertSnapshotParam.class)
            .flatMap(param -> client.get(Doc.class, docName)
                .flatMap(doc -> checkWritePermission(doc.getSpec().getDocTreeName()).thenReturn(doc))
                .flatMap(doc -> docService.revertToSpecifiedSnapshot(docName, param.getSnapshotName())))
            .flatMap(doc -> ok().bodyValue(doc));
    }

    private Mono<ServerResponse> unpublishDoc(ServerRequest request) {
        var docName = request.pathVariable("name");
        // Needs WRITE, then clears the published flag through DocService; the response body is
        // whatever doc setPublished emits.
        return client.get(Doc.class, docName)
            .flatMap(doc -> checkWritePermission(doc.getSpec().getDocTreeName()).thenReturn(doc))
            .flatMap(doc -> docService.setPublished(docName, false, null))
            .flatMap(doc -> ok().bodyValue(doc));
    }

    private Mono<ServerResponse> getDoc(ServerRequest request) {
        var name = request.pathVariable("name");
        // Returns the stored Doc resource itself, with no content, once READ is granted.
        return client.get(Doc.class, name)
            .flatMap(doc -> checkReadPermission(doc.getSpec().getDocTreeName()).thenReturn(doc))
            .flatMap(doc -> ok().bodyValue(doc));
    }

    private Mono<ServerResponse> updateDocContent(ServerRequest request) {
        var docName = request.pathVariable("name");
        // The content body is parsed first. After the WRITE check, thenReturn(c) passes the parsed
        // content on instead of the doc, because the next step only needs the content to replace
        // the head.
        return request.bodyToMono(Content.class)
            .flatMap(c -> client.get(Doc.class, docName)
                .flatMap(
                    doc -> checkWritePermission(doc.getSpec().getDocTreeName()).thenReturn(c)))
            .flatMap(content -> docService.updateHeadContent(docName, content))
            .flatMap(docWithContent -> ok().bodyValue(docWithContent));

    }

    private Mono<ServerResponse> publishDoc(ServerRequest request) {
        var docName = request.pathVariable("name");
        // Mirror of unpublishDoc: WRITE is checked, then setPublished is called with true.
        return client.get(Doc.class, docName)
            .flatMap(doc -> checkWritePermission(doc.getSpec().getDocTreeName()).thenReturn(doc))
            .flatMap(doc -> docService.setPublished(docName, true, null))
            .flatMap(doc -> ok().bodyValue(doc));
    }

    private Mono<ServerResponse> getHeadContent(ServerRequest request) {
        var docName = request.pathVariable("name");
        // Unlike getContent, this reads the head snapshot straight from the client instead of
        // going through DocService. It uses the snapshot name stored in the doc's headSnapshot
        // field.
        return client.get(Doc.class, docName)
            .flatMap(doc -> checkReadPermission(doc.getSpec().getDocTreeName()).thenReturn(doc))
            .flatMap(doc -> {
                // This head snapshot name is what ends up as ContentResult.name, so callers learn
                // which snapshot is current.
                var headSnapshot = doc.getSpec().getHeadSnapshot();
                return client.get(Snapshot.class, headSnapshot)
                    .map(snapshot -> {
                        var spec = snapshot.getSpec();
                        // Copies the snapshot's patch fields as they are: contentPatch becomes
                        // content and rawPatch becomes raw.
                        return new ContentResult()
                            .setContent(spec.getContentPatch())
                            .setRaw(spec.getRawPatch())
                            .setRawType(spec.getRawType())
                            .setName(snapshot.getMetadata().getName());
                    });
            })
            .flatMap(result -> ok().bodyValue(result));
    }

    /**
     * The name is taken from the request parameter rather than from the stored snapshot, so the
     * response echoes exactly what the caller asked for.
     */
    private ContentResult toContentResult(String snapshotName, Content content) {
        return new ContentResult()
            .setName(snapshotName)
            .setContent(content.content())
            .setRaw(content.raw())
            .setRawType(content.rawType());
    }

    /**
     * The permission check uses the doc tree named by the doc in the request body, because the doc
     * may not exist yet. When the doc already exists under another tree, WRITE is also checked
     * against that stored tree.
     */
    private Mono<ServerResponse> draftDoc(ServerRequest request) {
        // Doc and content arrive together in one body; both permission checks must complete before
        // draftOrUpdate is called.
        return request.bodyToMono(DocRequest.class)
            .flatMap(docReq -> {
                var doc = docReq.getDoc();
                // A doc without metadata or a name is treated as new, so only the requested tree
                // is checked.
                var name = doc.getMetadata() == null ? null : doc.getMetadata().getName();
                // The extra check runs only when a stored doc exists and its tree differs from the
                // requested one. For example, stored tree "a" and requested tree "b" need WRITE on
                // both; if both are "a", only the single check below runs. Objects.equals also
                // lets either tree name be null without failing here.
                Mono<Void> existingCheck = name == null ? Mono.empty()
                    : client.fetch(Doc.class, name)
                        .filter(existing -> !Objects.equals(existing.getSpec().getDocTreeName(),
                            doc.getSpec().getDocTreeName()))
                        .flatMap(existing -> checkWritePermission(
                            existing.getSpec().getDocTreeName()));
                // then() subscribes to the requested-tree check only after the existing-tree check
                // completes, so a denial on the stored tree stops the chain first.
                return existingCheck.then(checkWritePermission(
                    doc.getSpec().getDocTreeName()
                )).thenReturn(docReq);
            })
            .flatMap(docReq -> {
                var doc = docReq.getDoc();
                var content = docReq.getContent();
                // Receives the doc and content only after permission has passed; the
                // DocWithContent it emits becomes the response body.
                return docService.draftOrUpdate(doc, content);
            })
            .flatMap(detail -> ServerResponse.ok().bodyValue(detail));
    }

    /**
     * Used by every handler that changes a doc or its snapshots.
     */
    private Mono<Void> checkWritePermission(String docTreeName) {
        return checkPermission(docTreeName, PermissionLevel.WRITE);
    }

    /**
     * Used by the read-only handlers: getDoc, getHeadContent, getContent and listSnapshots.
     */
    private Mono<Void> checkReadPermission(String docTreeName) {
        return checkPermission(docTreeName, PermissionLevel.READ);
    }

    private Mono<Void> checkPermission(String docTreeName, PermissionLevel permissionLevel) {
        // Completes empty when the permission is granted; callers chain with thenReturn so their
        // value continues only after this completes.
        return getProjectBy(docTreeName)
            .flatMap(project -> projectPermissionService.checkPermission(project, permissionLevel));
    }

    /**
     * Walks three references to reach the owning project: tree to project version via
     * projectVersionName, then version to project via projectName. Each hop is a separate
     * client.get call, so an error at any hop ends the chain.
     */
    private Mono<Project> getProjectBy(String docTreeName) {
        return client.get(DocTree.class, docTreeName)
            .flatMap(docTree -> client.get(ProjectVersion.class,
                    docTree.getSpec().getProjectVersionName()
                )
                .map(version -> version.getSpec().getProjectName())
                .flatMap(projectName -> client.get(Project.class, projectName))
            );
    }

    @Override
    public GroupVersion groupVersion() {
        // Parsed from the same group and version string used as the tag prefix in endpoint().
        return GroupVersion.parseAPIVersion("api.uc.doc.halo.run/v1alpha1");
    }

    /**
     * Request body for the create-or-update route; both parts are marked required in the generated
     * schema.
     */
    @Data
    static class DocRequest {
        @Schema(requiredMode = REQUIRED)
        private Doc doc;
        @Schema(requiredMode = REQUIRED)
        private Content content;
    }

    /**
     * Body for the revert route; minLength 1 documents that an empty snapshot name is not
     * accepted.
     */
    @Data
    static class RevertSnapshotParam {
        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String snapshotName;
    }

    /**
     * Chained setters let the handlers fill a result in one fluent expression.
     */
    @Data
    @Accessors(chain = true)
    static class ContentResult {

        /**
         * Name of the snapshot the content belongs to.
         */
        private String name;
        /**
         * Raw form of the content, as held in the snapshot's raw patch or in Content.raw.
         */
        private String raw;
        /**
         * Rendered content, as held in the snapshot's content patch or in Content.content.
         */
        private String content;
        /**
         * Format of the raw text, copied as it is from the snapshot or the Content.
         */
        private String rawType;

    }


}
