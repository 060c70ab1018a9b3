/*
 * Declares reactive list and delete operations over extensions of one type filtered by list
 * options; deletion either runs continuously or removes an initial batch returned as a stream.
 */
package run.halo.doc.infra;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ListOptions;

public interface ReactiveExtensionPaginatedOperator {

    <E extends Extension> Mono<Void> deleteContinuously(Class<E> type, ListOptions options);

    <E extends Extension> Flux<E> deleteInitialBatch(Class<E> type, ListOptions options);

    <E extends Extension> Flux<E> list(Class<E> type, ListOptions options);
}
