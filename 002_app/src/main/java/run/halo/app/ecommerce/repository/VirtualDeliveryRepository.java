/*
 * Reactive CRUD storage of virtual delivery records keyed by a Long id, with no queries of its
 * own.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import run.halo.app.ecommerce.entity.VirtualDelivery;

public interface VirtualDeliveryRepository extends ReactiveCrudRepository<VirtualDelivery, Long> {
}
