/*
 * Reconciles ThemePage extensions. A live page gets the cleanup finalizer added. A page marked for
 * deletion first has each live revision's conversation turns and the page history deleted, then
 * the finalizer removed from a freshly fetched copy. reconcile waits up to 30 seconds for this and
 * returns doNotRetry, while the cleanup chain itself retries up to three times on optimistic-lock
 * conflicts. The controller syncs all pages on start.
 */
package run.halo.aipagebuilder.page;

import java.time.Duration;
import java.util.Set;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.aipagebuilder.ai.ConversationTurns;
import run.halo.aipagebuilder.model.ThemePage;
import run.halo.aipagebuilder.model.ThemePageRevision;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.router.selector.FieldSelector;

@Component
public class PageReconciler implements Reconciler<Reconciler.Request> {
    public static final String FINALIZER = "aipagebuilder.halo.run/page-cleanup";

    private final ReactiveExtensionClient client;

    public PageReconciler(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public Result reconcile(Request request) {
        // block rethrows any error from the chain, and it throws when the 30-second limit passes
        // first.
        reconcilePage(request.name()).block(Duration.ofSeconds(30));
        return Result.doNotRetry();
    }

    Mono<Void> reconcilePage(String name) {
        return client.fetch(ThemePage.class, name)
            .flatMap(page -> {
                if (page.getMetadata().getDeletionTimestamp() != null) {
                    return cleanup(client, page);
                }
                boolean changed = ExtensionUtil.addFinalizers(page.getMetadata(), Set.of(FINALIZER));
                // The page is written only when the finalizer was actually added, so passes over a
                // page that already has it leave it untouched.
                return changed ? client.update(page).then() : Mono.empty();
            });
    }

    static Mono<Void> cleanup(ReactiveExtensionClient client, ThemePage page) {
        var name = page.getMetadata().getName();
        // Only revisions of this page that are not already being deleted are listed.
        var options = new ListOptions()
            .setFieldSelector(FieldSelector.of(Queries.equal("spec.pageName", name))
                .andQuery(Queries.isNull("metadata.deletionTimestamp")));
        return client.listAll(ThemePageRevision.class, options, Sort.unsorted())
            .concatMap(revision -> ConversationTurns.delete(client, revision))
            .then(ConversationTurns.deletePageHistory(client, name))
            // Re-fetch the page so the finalizer is removed from its latest version.
            .then(client.fetch(ThemePage.class, name))
            .flatMap(latest -> {
                // The finalizer is removed only when the latest copy is still marked for deletion
                // and still carried it.
                if (latest.getMetadata().getDeletionTimestamp() != null
                    && ExtensionUtil.removeFinalizers(latest.getMetadata(), Set.of(FINALIZER))) {
                    return client.update(latest).then()
                        .onErrorResume(ConversationTurns::removed, error -> Mono.empty());
                }
                return Mono.<Void>empty();
            })
            .retryWhen(Retry.max(3).filter(OptimisticLockingFailureException.class::isInstance));
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new ThemePage())
            .syncAllOnStart(true).build();
    }
}
