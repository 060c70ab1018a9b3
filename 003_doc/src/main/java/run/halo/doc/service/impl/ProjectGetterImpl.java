/*
 * Finds a project by its spec.slug through a field-selector query on the extension client.
 */
package run.halo.doc.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.doc.extensions.Project;
import run.halo.doc.service.ProjectGetter;

@Component
@RequiredArgsConstructor
public class ProjectGetterImpl implements ProjectGetter {

    private final ReactiveExtensionClient client;

    @Override
    public Mono<Project> getBySlug(String slug) {
        var listOptions = new ListOptions();
        listOptions.setFieldSelector(
            FieldSelector.of(Queries.equal("spec.slug", slug))
        );
        // singleOrEmpty gives empty when no project matches and signals an error if more than one
        // project shares the slug.
        return client.listAll(Project.class, listOptions, Sort.unsorted())
            .singleOrEmpty();
    }
}
