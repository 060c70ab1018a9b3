/*
 * Lists the snapshots whose subject reference matches a doc name, leaving out those already marked
 * for deletion. Results are sorted newest first, and snapshots created at the same time are
 * ordered by name ascending.
 */
package run.halo.doc.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Ref;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.doc.extensions.Doc;
import run.halo.doc.service.DocSnapshotLister;

@Component
@RequiredArgsConstructor
public class DocSnapshotListerImpl implements DocSnapshotLister {

    private final ReactiveExtensionClient client;

    @Override
    public Flux<Snapshot> listByDocName(String docName) {
        // The ref is built from the name alone, so the doc itself need not be loaded, and the key
        // format matches the one createContent writes through Ref.of(doc).
        var ref = Ref.of(docName, GroupVersionKind.fromExtension(Doc.class));

        var listOptions = new ListOptions();
        listOptions.setFieldSelector(FieldSelector.of(
            Queries.and(
                Queries.equal(
                    "spec.subjectRef",
                    Snapshot.toSubjectRefKey(ref)
                ),
                Queries.isNull("metadata.deletionTimestamp")
            )
        ));
        return client.listAll(Snapshot.class, listOptions, defaultSort());
    }

    Sort defaultSort() {
        return Sort.by(
            Sort.Order.desc("metadata.creationTimestamp"),
            Sort.Order.asc("metadata.name")
        );
    }
}
