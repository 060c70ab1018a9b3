/*
 * Reactive CRUD storage of payment methods, plus a derived query listing one sales channel's
 * methods that have a given enabled flag, in sort order.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.PaymentMethod;

public interface PaymentMethodRepository extends ReactiveCrudRepository<PaymentMethod, Long> {

    Flux<PaymentMethod> findAllBySalesChannelIdAndEnabledOrderBySortOrder(Long salesChannelId,
        Boolean enabled);
}
