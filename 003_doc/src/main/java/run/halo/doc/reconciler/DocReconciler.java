/*
 * Keeps a Doc's in-progress flag and its DocTree's status in step each time a Doc is reconciled.
 * The in-progress flag comes from comparing the head and release snapshots. That flag and the
 * Doc's published state are copied onto the DocTree named in the Doc's spec. The published
 * navigation cache for the tree's project version is evicted only when the published state flips.
 * The tree is written before the Doc.
 */
package run.halo.doc.reconciler;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.service.PublishedDocTreeNavigationCache;

@Component
@RequiredArgsConstructor
public class DocReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;

    private final PublishedDocTreeNavigationCache publishedDocTreeNavigationCache;

    @Override
    public Result reconcile(Request request) {
        client.fetch(Doc.class, request.name())
            .ifPresent(doc -> {
                var headSnapshot = doc.getSpec().getHeadSnapshot();
                var releaseSnapshot = doc.getSpec().getReleaseSnapshot();
                // A Doc whose head snapshot differs from its release snapshot counts as in
                // progress, meaning the latest edit is not yet released; equal snapshots clear the
                // flag.
                doc.getStatus().setInProgress(!headSnapshot.equals(releaseSnapshot));
                var docTreeName = doc.getSpec().getDocTreeName();
                client.fetch(DocTree.class, docTreeName)
                    .ifPresent(docTree -> {
                        var published = Doc.isPublished(doc);
                        // Objects.equals also handles a tree whose published status is still null,
                        // so a first sync from null to true or false counts as a change and evicts
                        // the cache.
                        var publishedChanged = !Objects.equals(docTree.getStatus().getPublished(), published);
                        docTree.getStatus().setInProgress(doc.getStatus().isInProgress());
                        docTree.getStatus().setPublished(published);
                        client.update(docTree);
                        if (publishedChanged) {
                            publishedDocTreeNavigationCache.evictVersion(
                                docTree.getSpec().getProjectVersionName()
                            );
                        }
                    });
                // The Doc is saved even when its DocTree is missing, so the in-progress flag is
                // kept either way.
                client.update(doc);
            });
        // Every outcome, including a Doc that no longer exists, ends without requeueing.
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Watches Doc extensions, so each Doc change produces a request carrying that Doc's name.
        return builder
            .extension(new Doc())
            .build();
    }

}
