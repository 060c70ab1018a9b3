/*
 * Reads and deletes objects of one kind through the extension client, in pages of 200 sorted by
 * creation time and then by name. list fetches the next page for as long as the last one reports
 * that another follows. deleteInitialBatch deletes page 1 of the objects whose deletion has not
 * begun, and deleteContinuously repeats that batch until one deletes nothing.
 */
package run.halo.doc.infra;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.router.selector.FieldSelector;

/**
 * Reads and deletes page by page, oldest first, so no single call loads every object.
 */
@Component
@RequiredArgsConstructor
public class ReactiveExtensionPaginatedOperatorImpl implements ReactiveExtensionPaginatedOperator {

    static final int PAGE_SIZE = 200;

    private final ReactiveExtensionClient client;

    @Override
    public <E extends Extension> Mono<Void> deleteContinuously(Class<E> type, ListOptions options) {
        // The method recurses while the last batch deleted anything. For 450 matching objects it
        // deletes 200, 200 and then 50, and the next empty batch ends it.
        return deleteInitialBatch(type, options).hasElements()
            .flatMap(deleted -> deleted ? deleteContinuously(type, options) : Mono.empty());
    }

    /**
     * Deletes the first page of the objects not already being deleted.
     */
    @Override
    public <E extends Extension> Flux<E> deleteInitialBatch(Class<E> type, ListOptions options) {
        // The caller's label and field selectors are kept, and the not-deleting condition is added
        // to them. Objects already being deleted therefore drop out, and page 1 always holds the
        // next objects still to delete.
        var fieldSelector = options.getFieldSelector();
        var notDeleting = new ListOptions()
            .setLabelSelector(options.getLabelSelector())
            .setFieldSelector(fieldSelector == null
                ? FieldSelector.of(ExtensionUtil.notDeleting())
                : fieldSelector.andQuery(ExtensionUtil.notDeleting()));
        return page(type, notDeleting, 1)
            .flatMapIterable(ListResult::getItems)
            .concatMap(client::delete);
    }

    @Override
    public <E extends Extension> Flux<E> list(Class<E> type, ListOptions options) {
        return page(type, options, 1)
            .expand(result -> result.hasNext()
                ? page(type, options, result.getPage() + 1)
                : Mono.empty())
            .concatMapIterable(ListResult::getItems);
    }

    private <E extends Extension> Mono<ListResult<E>> page(Class<E> type, ListOptions options,
        int page) {
        // The name breaks ties between equal timestamps, so the page boundaries stay the same from
        // one call to the next.
        var sort = Sort.by(Sort.Order.asc("metadata.creationTimestamp"),
            Sort.Order.asc("metadata.name"));
        return client.listBy(type, options, PageRequestImpl.of(page, PAGE_SIZE, sort));
    }
}
