/*
 * Queries DocTree extensions by project version through field and label selectors. All three lists
 * share one ordering: spec.priority ascending, then creation time, then name, so equal priorities
 * keep a stable order.
 */
package run.halo.doc.service.impl;

import static org.springframework.data.domain.Sort.Order.asc;
import static run.halo.app.extension.index.query.Queries.and;
import static run.halo.app.extension.index.query.Queries.equal;
import static run.halo.app.extension.index.query.Queries.in;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.app.extension.router.selector.LabelSelector;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.service.DocTreeLister;

@Component
@RequiredArgsConstructor
public class DocTreeListerImpl implements DocTreeLister {

    private final ReactiveExtensionClient client;

    Sort docTreeSort() {
        return Sort.by(
            asc("spec.priority"),
            asc("metadata.creationTimestamp"),
            asc("metadata.name")
        );
    }

    @Override
    public Flux<DocTree> listByVersion(String versionName) {
        var listOptions = new ListOptions();
        // Exact match on one version name; trees of every type under that version are included.
        listOptions.setFieldSelector(
            FieldSelector.of(equal("spec.projectVersionName", versionName))
        );
        return client.listAll(DocTree.class, listOptions, docTreeSort());
    }

    @Override
    public Flux<DocTree> listAllLanguagesUnderVersion(String versionName) {
        var listOptions = new ListOptions();
        // Keeps only nodes labelled with the string "true" that are also of type TREE within the
        // version, meaning entries that are flagged as language roots.
        listOptions.setLabelSelector(LabelSelector.builder()
            .eq("doc.halo.run/marked-as-language", BooleanUtils.TRUE)
            .build());
        listOptions.setFieldSelector(FieldSelector.of(
            and(
                equal("spec.type", DocTree.Type.TREE.name()),
                equal("spec.projectVersionName", versionName)
            )
        ));
        return client.listAll(DocTree.class, listOptions, docTreeSort());
    }

    @Override
    public Flux<DocTree> listInVersions(List<String> versionNames) {
        var listOptions = new ListOptions();
        // Matches any of the given version names, so one query covers several versions. Trees of
        // all versions come back in one stream, interleaved by priority rather than grouped by
        // version.
        listOptions.setFieldSelector(
            FieldSelector.of(in("spec.projectVersionName", versionNames))
        );
        return client.listAll(DocTree.class, listOptions, docTreeSort());
    }
}
