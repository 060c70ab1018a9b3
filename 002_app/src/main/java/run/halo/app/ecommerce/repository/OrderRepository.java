/*
 * Reactive CRUD storage of orders keyed by a Long id, with no queries of its own.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import run.halo.app.ecommerce.entity.Order;

public interface OrderRepository extends ReactiveCrudRepository<Order, Long> {
}
