/*
 * Queries project versions with field-selector filters on spec.projectName, alone or combined with
 * spec.slug, returning matches in one fixed order.
 */
package run.halo.doc.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.service.ProjectVersionLister;

@Component
@RequiredArgsConstructor
public class ProjectVersionListerImpl implements ProjectVersionLister {

    private final ReactiveExtensionClient client;

    @Override
    public Flux<ProjectVersion> listByProjectName(String projectName) {
        var listOptions = new ListOptions();
        listOptions.setFieldSelector(
            FieldSelector.of(
                Queries.equal("spec.projectName", projectName)
            ));
        return client.listAll(ProjectVersion.class, listOptions, defaultSort());
    }

    /**
     * Both fields must match, so a slug is unique only within one project; callers such as the
     * first-page resolver take the first element.
     */
    @Override
    public Flux<ProjectVersion> getByProjectNameAndVersionSlug(String projectName,
        String versionSlug) {
        var listOptions = new ListOptions();
        listOptions.setFieldSelector(
            FieldSelector.of(
                Queries.and(
                    Queries.equal("spec.projectName", projectName),
                    Queries.equal("spec.slug", versionSlug)
                )
            ));
        return client.listAll(ProjectVersion.class, listOptions, defaultSort());
    }

    /**
     * Sorts by ascending creation time, with the name breaking ties between versions created at
     * the same instant, so repeated queries return the same order.
     */
    Sort defaultSort() {
        return Sort.by(
            Sort.Order.asc("metadata.creationTimestamp"),
            Sort.Order.asc("metadata.name")
        );
    }
}
