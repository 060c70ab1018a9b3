/*
 * Reactive CRUD access to fulfilment rows keyed by Long id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import run.halo.app.ecommerce.entity.Fulfillment;

public interface FulfillmentRepository extends ReactiveCrudRepository<Fulfillment, Long> {
}
