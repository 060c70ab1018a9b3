/*
 * Keeps the search index in step with Doc extensions. Each reconcile fetches the named Doc. A live
 * Doc is converted and sent as an add request. A Doc marked deleted gets a delete request and has
 * its finalizer released. The finalizer is added on the first reconcile so a deleting Doc is still
 * there to be handled. Conversion blocks on DocumentConverter, and the controller runs with one
 * worker.
 */
package run.halo.doc.infra.search;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;
import run.halo.doc.extensions.Doc;

@Slf4j
@Component
@RequiredArgsConstructor
public class DocLuceneIndexReconciler implements Reconciler<Reconciler.Request> {

    /**
     * Marker put on each Doc this reconciler has seen alive; its presence is what makes the delete
     * branch publish a removal and update the Doc.
     */
    static final String FINALIZER = "manage-lucene-index";

    private final ExtensionClient client;

    private final ApplicationEventPublisher eventPublisher;

    private final DocumentConverter converter;

    @Override
    public Result reconcile(Request request) {
        // A request for a Doc that no longer exists does nothing, since fetch yields no value.
        client.fetch(Doc.class, request.name())
            .ifPresent(doc -> {
                if (ExtensionUtil.isDeleted(doc)) {
                    var docId = converter.haloDocId(doc);
                    // removed is true only while the marker was still there, so a Doc already
                    // processed, or never marked, triggers no second delete request and no write.
                    var removed = ExtensionUtil.removeFinalizers(doc.getMetadata(), Set.of(FINALIZER));
                    if (removed) {
                        // Publish event to delete the document from the search index
                        eventPublisher.publishEvent(
                            new HaloDocumentDeleteRequestEvent(this, List.of(docId))
                        );
                        // Saving the Doc with the marker gone lets its pending deletion go ahead.
                        client.update(doc);
                    }
                    return;
                }

                // added is true only on the pass that first puts the marker on, so later
                // reconciles of an unchanged Doc skip the write below.
                var added = ExtensionUtil.addFinalizers(doc.getMetadata(), Set.of(FINALIZER));
                try {
                    // An empty conversion makes orElseThrow throw NoSuchElementException, which
                    // the catch treats like any other conversion failure.
                    var haloDoc = converter.convert(doc)
                        .blockOptional()
                        .orElseThrow();
                    // Publish event to add the document to the search index
                    eventPublisher.publishEvent(
                        new HaloDocumentAddRequestEvent(this, List.of(haloDoc))
                    );
                } catch (RuntimeException e) {
                    // On failure the entry under the same id is removed, so the index never keeps
                    // content from an earlier successful conversion.
                    log.warn("Unable to convert doc [{}] for search index, delete stale index instead",
                        doc.getMetadata().getName(), e);
                    eventPublisher.publishEvent(
                            new HaloDocumentDeleteRequestEvent(this, List.of(converter.haloDocId(doc)))
                    );
                }
                // The marker is saved whether or not indexing succeeded, so the Doc can still be
                // cleaned up from the index when deleted.
                if (added) {
                    client.update(doc);
                }
            });
        // Failures are handled above by a delete request, so nothing here asks for a retry.
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new Doc())
            .workerCount(1)
            .build();
    }
}
