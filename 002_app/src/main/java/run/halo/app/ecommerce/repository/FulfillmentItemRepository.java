/*
 * Reactive CRUD for fulfilment items; findAllByFulfillmentId streams every item of one fulfilment,
 * empty when it has none.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.FulfillmentItem;

public interface FulfillmentItemRepository extends ReactiveCrudRepository<FulfillmentItem, Long> {

    Flux<FulfillmentItem> findAllByFulfillmentId(Long fulfillmentId);
}
