/*
 * Reactive CRUD access to cart rows by Long id, with no extra queries.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import run.halo.app.ecommerce.entity.CartItem;

public interface CartItemRepository extends ReactiveCrudRepository<CartItem, Long> {
}
