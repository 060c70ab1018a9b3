package run.halo.app.ecommerce.delivery;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig.DeliveryType;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;

/**
 * Delivers the virtual goods of an order item, for the delivery types it supports; an error
 * fails the fulfilment.
 */
public interface VirtualDeliveryHandler {

    boolean supports(DeliveryType deliveryType);

    Mono<?> deliver(OrderItem orderItem, VirtualDeliveryConfigData configData);
}
