/*
 * Reactive CRUD storage of sales channels, plus a lookup by code that completes empty when no
 * channel has that code.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;

public interface SalesChannelRepository extends ReactiveCrudRepository<SalesChannel, Long> {

    Mono<SalesChannel> findByCode(String code);
}
