/*
 * Renders one doc tree page by name. handle loads the tree detail, then handleReadableDocTree
 * checks read access when the project requires authorization. renderDocTree then picks the doc or
 * doc-catalog template and fills it with the model from convertToModel. An unknown name gives 404.
 * A failed permission check is passed to PrivateDocAccessDeniedHandler.
 */
package run.halo.doc.theme;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.TemplateNameResolver;
import run.halo.app.theme.dialect.CommentWidget;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.model.DocTreeDetail;
import run.halo.doc.service.DocTreeService;
import run.halo.doc.service.ProjectPermissionService;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

@Component
@AllArgsConstructor
public class DocTreeRequestHandler {

    private final DocTreeService docTreeService;

    private final TemplateNameResolver templateNameResolver;

    private final PluginContext pluginContext;

    private final ProjectPermissionService projectPermissionService;

    private final PrivateDocAccessDeniedHandler privateDocAccessDeniedHandler;

    public Mono<ServerResponse> handle(ServerRequest request, String docTreeName) {
        // An empty detail becomes a 404. The response is built lazily through Mono.defer, so
        // nothing is created when a detail is found.
        return docTreeService.getByName(docTreeName, true)
            .flatMap(docTreeDetail -> handleReadableDocTree(request, docTreeDetail))
            .switchIfEmpty(Mono.defer(() -> ServerResponse.notFound().build()));
    }

    Mono<ServerResponse> handleReadableDocTree(ServerRequest request, DocTreeDetail docTreeDetail) {
        var project = docTreeDetail.getProject();
        // Projects that don't require authorization render without asking the permission service.
        if (!project.getSpec().isAuthorizeRequired()) {
            return renderDocTree(request, docTreeDetail);
        }
        return projectPermissionService.hasPermission(project, Project.PermissionLevel.READ)
            .flatMap(hasPermission -> {
                if (hasPermission) {
                    return renderDocTree(request, docTreeDetail);
                }
                // Denied access is answered according to the project's access-denied behavior, not
                // with a fixed status.
                return privateDocAccessDeniedHandler.handle(request, project);
            });
    }

    Mono<ServerResponse> renderDocTree(ServerRequest request, DocTreeDetail docTreeDetail) {
        // The model is built once and used by both template branches.
        var model = convertToModel(docTreeDetail);
        // A doc leaf renders with the doc template and anything else with doc-catalog. Each name
        // goes through the theme resolver with that name as the default.
        if (DocTree.isDoc(docTreeDetail.getDocTree())) {
            return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), "doc")
                .flatMap(templateName -> ServerResponse.ok().render(templateName, model));
        }
        return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), "doc-catalog")
            .flatMap(templateName -> ServerResponse.ok().render(templateName, model));
    }

    Map<String, Object> convertToModel(DocTreeDetail docTreeDetail) {
        // Jackson turns the whole detail into a map, so its properties become top-level template
        // keys. The result is copied into a HashMap because more keys are added below.
        var docDetailModel = JsonMapper.shared()
            .convertValue(docTreeDetail, new TypeReference<Map<String, Object>>() {
            });
        var model = new HashMap<>(docDetailModel);
        // crumbNames holds only the metadata names of the crumb trees, in crumb order.
        model.put("crumbNames", docTreeDetail.getCrumbs().stream()
            .map(tree -> tree.getMetadata().getName()).toList());
        model.put("plugin", Map.of(
            "name", pluginContext.getName(),
            "version", pluginContext.getVersion()
        ));
        var enableComment = docTreeDetail.getProject().getSpec().isEnableComment();
        model.put(CommentWidget.ENABLE_COMMENT_ATTRIBUTE, enableComment);
        var project = docTreeDetail.getProject();
        // canEdit holds the Mono from the permission service. WebFlux view rendering resolves
        // async model attributes before the template runs.
        var hasWritePermission =
            projectPermissionService.hasPermission(project, Project.PermissionLevel.WRITE);
        model.put("canEdit", hasWritePermission);
        model.put("seoMetaDescription", docTreeDetail.getDocTree().getSpec().getDescription());
        // The switch expression over the tree type has no default, so adding a type constant fails
        // to compile until it is handled here. Each id matches the template chosen in
        // renderDocTree.
        model.put("_templateId", switch (docTreeDetail.getDocTree().getSpec().getType()) {
            case DOC -> "plugin:docsme:doc";
            case TREE -> "plugin:docsme:doc-catalog";
        });
        return model;
    }
}
