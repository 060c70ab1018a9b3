/*
 * Reactive CRUD storage of products keyed by a Long id; checkout reads each variant's product
 * through it.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import run.halo.app.ecommerce.entity.Product;

public interface ProductRepository extends ReactiveCrudRepository<Product, Long> {
}
