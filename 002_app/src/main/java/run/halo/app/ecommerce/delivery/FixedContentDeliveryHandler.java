/*
 * Delivers a FIXED_CONTENT virtual item by saving a VirtualDelivery row that copies the configured
 * content, links the order item and records the delivery time.
 */
package run.halo.app.ecommerce.delivery;

import java.time.Clock;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDelivery;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig.DeliveryType;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;
import run.halo.app.ecommerce.repository.VirtualDeliveryRepository;

/**
 * Hands the configured content to the buyer of the order item.
 */
@Component
@RequiredArgsConstructor
class FixedContentDeliveryHandler implements VirtualDeliveryHandler {

    private final VirtualDeliveryRepository virtualDeliveryRepository;

    /**
     * Set at construction rather than injected, so the generated constructor takes only the
     * repository.
     */
    private final Clock clock = Clock.systemUTC();

    @Override
    public boolean supports(DeliveryType deliveryType) {
        // Constant-first equals answers false for a null type.
        return DeliveryType.FIXED_CONTENT.equals(deliveryType);
    }

    @Override
    public Mono<VirtualDelivery> deliver(OrderItem orderItem,
        VirtualDeliveryConfigData configData) {
        // Blank or null content fails the returned Mono instead of throwing or saving an empty
        // delivery.
        if (!StringUtils.hasText(configData.getContent())) {
            return Mono.error(new IllegalStateException(
                "No content configured for product variant " + orderItem.getProductVariantId()));
        }
        var delivery = new VirtualDelivery();
        delivery.setOrderItemId(orderItem.getId());
        delivery.setContent(configData.getContent());
        delivery.setDeliveredAt(clock.instant());
        // Nothing is written until the returned Mono is subscribed.
        return virtualDeliveryRepository.save(delivery);
    }
}
