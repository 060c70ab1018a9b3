/*
 * Reactive CRUD storage of product variants; checkout looks them up by id for their price and
 * enabled flag.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import run.halo.app.ecommerce.entity.ProductVariant;

public interface ProductVariantRepository extends ReactiveCrudRepository<ProductVariant, Long> {
}
