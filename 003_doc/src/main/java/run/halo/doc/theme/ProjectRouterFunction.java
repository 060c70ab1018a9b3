/*
 * Registers GET routes under /docs for the project list and for a project's landing doc. The
 * landing doc is reached by project slug, by project and version slug, or by project, version slug
 * and language. Each landing route loads the project by slug and runs its lookup through
 * handleReadableProject for the read check. It then finds the first doc tree of the chosen version
 * and language and passes that tree's name to DocTreeRequestHandler for rendering. When the
 * project, version or doc tree is not found, the chain ends empty and the route fails with
 * NotFoundException.
 */
package run.halo.doc.theme;

import static org.springframework.web.reactive.function.server.RequestPredicates.path;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.TemplateNameResolver;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.infra.NotFoundException;
import run.halo.doc.service.DocTreeService;
import run.halo.doc.service.ProjectGetter;
import run.halo.doc.service.ProjectPermissionService;
import run.halo.doc.service.ProjectVersionLister;

@Component
@AllArgsConstructor
public class ProjectRouterFunction {

    private final ProjectGetter projectGetter;

    private final ProjectVersionLister projectVersionLister;

    private final DocTreeRequestHandler docTreeRequestHandler;

    private final ReactiveExtensionClient client;

    private final TemplateNameResolver templateNameResolver;

    private final PluginContext pluginContext;

    private final ProjectPermissionService projectPermissionService;

    private final DocTreeService docTreeService;

    private final PrivateDocAccessDeniedHandler privateDocAccessDeniedHandler;

    @Bean
    public RouterFunction<ServerResponse> projectRouterFunction() {
        // The empty and slash paths both list projects, so /docs and /docs/ behave the same.
        return RouterFunctions.route()
            .nest(path("/docs"),
                builder -> builder.GET(path("").or(path("/")), this::listAllProject)
                    .GET("/{projectSlug}", this::projectHandler)
                    .GET("/{projectSlug}/{versionSlug}", this::projectVersionHandler)
                    .GET("/{projectSlug}/{versionSlug}/{lang}", this::projectVersionLangHandler)
            )
            .build();
    }

    private Mono<ServerResponse> listAllProject(ServerRequest request) {
        // Sorts projects newest first by creation timestamp, with name descending breaking ties
        // between equal timestamps.
        return client.listAll(
                Project.class,
                new ListOptions(),
                Sort.by(
                    Sort.Order.desc("metadata.creationTimestamp"),
                    Sort.Order.desc("metadata.name")
                )
            )
            .filterWhen(project -> {
                // Projects that require authorization are kept only if the current user has read
                // permission. Open projects are always kept.
                if (project.getSpec().isAuthorizeRequired()) {
                    return projectPermissionService.hasPermission(project,
                        Project.PermissionLevel.READ);
                }
                return Mono.just(true);
            })
            .collectList()
            .flatMap(projects -> renderDocs(request, projects));
    }

    private Mono<ServerResponse> renderDocs(ServerRequest request, List<Project> projects) {
        // The theme resolver picks the template, with docs as the default name.
        return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), "docs")
            .flatMap(templateName -> {
                return ServerResponse.ok()
                    .render(templateName,
                        Map.of(
                            "projects", projects,
                            "plugin", Map.of(
                                "name", pluginContext.getName(),
                                "version", pluginContext.getVersion()
                            ),
                            "_templateId", "plugin:docsme:docs"
                        )
                    );
            });
    }

    private Mono<ServerResponse> projectVersionLangHandler(ServerRequest request) {
        var projectSlug = request.pathVariable("projectSlug");
        var versionSlug = request.pathVariable("versionSlug");
        var lang = request.pathVariable("lang");
        // Chain: project by slug, read check, published version by project name and version slug,
        // first doc tree for the requested language, then rendering.
        return projectGetter.getBySlug(projectSlug)
            .flatMap(project -> handleReadableProject(request, project, readableProject -> {
                var projectName = readableProject.getMetadata().getName();
                // Only published versions count, and next() takes the first one, so with several
                // matches the lister's order decides which is used.
                return projectVersionLister.getByProjectNameAndVersionSlug(projectName, versionSlug)
                    .filter(ProjectVersion::isPublished)
                    .next()
                    .flatMap(version -> {
                        var versionName = version.getMetadata().getName();
                        // The language comes straight from the path, e.g. /docs/halo/v2/en asks
                        // for the first tree of that version in language en.
                        return docTreeService.getFirstDocTree(versionName, lang);
                    })
                    .flatMap(docTree -> {
                        var docTreeName = docTree.getMetadata().getName();
                        return docTreeRequestHandler.handle(request, docTreeName);
                    });
            }))
            .switchIfEmpty(Mono.error(new NotFoundException("No doc resource found.")));
    }

    private Mono<ServerResponse> projectVersionHandler(ServerRequest request) {
        var projectSlug = request.pathVariable("projectSlug");
        var versionSlug = request.pathVariable("versionSlug");
        return projectGetter.getBySlug(projectSlug)
            .flatMap(project -> handleReadableProject(request, project, readableProject -> {
                // With no language segment, the project's preferred language is used.
                var lang = readableProject.getSpec().getPreferredLanguage();
                var projectName = readableProject.getMetadata().getName();
                return projectVersionLister.getByProjectNameAndVersionSlug(projectName, versionSlug)
                    .filter(ProjectVersion::isPublished)
                    .next()
                    .flatMap(projectVersion -> {
                        var versionName = projectVersion.getMetadata().getName();
                        // The same first-tree lookup as the language route, with the preferred
                        // language in place of the path segment.
                        return docTreeService.getFirstDocTree(versionName, lang);
                    })
                    .flatMap(docTree -> {
                        var docTreeName = docTree.getMetadata().getName();
                        return docTreeRequestHandler.handle(request, docTreeName);
                    });
            }))
            .switchIfEmpty(Mono.error(new NotFoundException("No doc resource found.")));
    }

    private Mono<ServerResponse> projectHandler(ServerRequest request) {
        var projectSlug = request.pathVariable("projectSlug");
        return projectGetter.getBySlug(projectSlug)
            .flatMap(project -> handleReadableProject(request, project, readableProject -> {
                var lang = readableProject.getSpec().getPreferredLanguage();
                // The landing route skips the version lookup and uses the project's preferred
                // version ref by name.
                var versionRef = readableProject.getSpec().getPreferredVersionRef();
                // A project with no preferred version gives ServerWebInputException, a 400, not
                // the 404 that follows an empty result.
                if (versionRef == null) {
                    return Mono.error(() ->
                        new ServerWebInputException("No preferred version found"));
                }
                return docTreeService.getFirstDocTree(versionRef.getName(), lang)
                    .flatMap(docTree -> {
                        var docTreeName = docTree.getMetadata().getName();
                        return docTreeRequestHandler.handle(request, docTreeName);
                    });
            }))
            .switchIfEmpty(Mono.error(new NotFoundException("No doc resource found.")));
    }

    /**
     * Runs handler only for readable projects. Open projects go straight through, and others need
     * READ permission. A denied check is answered by PrivateDocAccessDeniedHandler, and the
     * handler is not run.
     */
    Mono<ServerResponse> handleReadableProject(
        ServerRequest request,
        Project project,
        Function<Project, Mono<ServerResponse>> handler
    ) {
        if (!project.getSpec().isAuthorizeRequired()) {
            return handler.apply(project);
        }
        // If the permission Mono completes empty, the result is empty too, and the calling route
        // then fails with NotFoundException.
        return projectPermissionService.hasPermission(project, Project.PermissionLevel.READ)
            .flatMap(hasPermission -> {
                if (hasPermission) {
                    return handler.apply(project);
                }
                return privateDocAccessDeniedHandler.handle(request, project);
            });
    }
}
