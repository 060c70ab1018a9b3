/*
 * Reactive CRUD for fulfilment history rows; only the inherited methods are available.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import run.halo.app.ecommerce.entity.FulfillmentHistory;

public interface FulfillmentHistoryRepository
    extends ReactiveCrudRepository<FulfillmentHistory, Long> {
}
