/*
 * Reactive CRUD storage of virtual delivery configs, plus a lookup of the config belonging to one
 * product variant, which is empty when the variant has none.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;

public interface VirtualDeliveryConfigRepository
    extends ReactiveCrudRepository<VirtualDeliveryConfig, Long> {

    Mono<VirtualDeliveryConfig> findByProductVariantId(Long productVariantId);
}
