/*
 * Serves projects by querying the extension client, then dropping any project whose spec requires
 * authorization and for which the permission service denies READ. listAll streams every matching
 * project in one sorted pass. list fetches one sorted page first and filters only within that
 * page. Both use defaultSort, which puts the newest creation time first.
 */
package run.halo.doc.finders.impl;

import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Sort;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.theme.finders.Finder;
import run.halo.doc.extensions.Project;
import run.halo.doc.finders.ProjectFinder;
import run.halo.doc.service.ProjectPermissionService;

/**
 * Registers the bean as a template finder under this name; Lombok builds the constructor that
 * fills both final fields.
 */
@Finder("docsmeProjectsFinder")
@AllArgsConstructor
public class ProjectFinderImpl implements ProjectFinder {

    private final ReactiveExtensionClient client;

    private final ProjectPermissionService projectPermissionService;

    @Override
    public Flux<Project> listAll() {
        return client.listAll(Project.class, new ListOptions(), defaultSort())
            .filterWhen(project -> {
                // Only projects whose spec requires authorization ask the permission service for
                // READ; others pass with true, and filterWhen keeps the sorted order.
                if (project.getSpec().isAuthorizeRequired()) {
                    return this.projectPermissionService.hasPermission(project,
                        Project.PermissionLevel.READ);
                }
                return Mono.just(true);
            });
    }

    @Override
    public Mono<ListResult<Project>> list(Integer page, Integer pageSize) {
        // Null arguments fall back to page 1 and 10 items, so list(null, null) asks for the first
        // ten projects.
        page = defaultIfNull(page, 1);
        pageSize = defaultIfNull(pageSize, 10);
        var pageRequest = PageRequestImpl.of(page, pageSize, defaultSort());
        // Fetches one sorted page, then filters its items the same way as listAll. Page, size and
        // total are copied from the unfiltered result, so a page of 10 with 3 unreadable projects
        // returns 7 items while total still includes the hidden ones.
        return client.listBy(Project.class, new ListOptions(), pageRequest)
            .flatMap(listResult ->
                Flux.fromIterable(listResult.getItems())
                    .filterWhen(project -> {
                        if (project.getSpec().isAuthorizeRequired()) {
                            return projectPermissionService.hasPermission(project,
                                Project.PermissionLevel.READ);
                        }
                        return Mono.just(true);
                    })
                    .collectList()
                    .map(items -> new ListResult<>(listResult.getPage(),
                        listResult.getSize(), listResult.getTotal(), items))
            );
    }

    /**
     * Sorts by creation timestamp descending, with name descending as a tie-breaker so projects
     * created at the same instant keep a stable order.
     */
    static Sort defaultSort() {
        return Sort.by(Sort.Order.desc("metadata.creationTimestamp"),
            Sort.Order.desc("metadata.name"));
    }
}
