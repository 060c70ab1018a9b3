/*
 * Persists orders and keeps their fulfilment status current. createOrder builds one pending,
 * unpaid, unfulfilled order from a CheckoutContext whose items and amounts were already checked,
 * and saves it. It then saves one OrderItem per context item under the new order id, all inside
 * one reactive transaction. refreshFulfillmentStatus later recomputes the order's fulfilment
 * status from its items' fulfilled quantities and writes the order only when that status changes.
 * Both methods stamp times from a UTC system clock.
 */
package run.halo.app.ecommerce.service;

import java.time.Clock;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;

@Service
@RequiredArgsConstructor
public class OrderService {

    /**
     * How long an unpaid order waits for its payment.
     */
    static final Duration PAYMENT_TIMEOUT = Duration.ofMinutes(30);

    /**
     * Formats the instant as 14 digits in UTC, so codes read the same whatever the server's time
     * zone.
     */
    private static final DateTimeFormatter CODE_TIME =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final TransactionalOperator tx;

    private final Clock clock = Clock.systemUTC();

    /**
     * Creates the unpaid order and its items from a checked checkout, in one transaction.
     */
    public Mono<OrderCreateResponse> createOrder(Long customerId, CheckoutContext context) {
        var now = clock.instant();
        var amounts = context.getCalculateResult();
        var order = new Order();
        // The code is the 14-digit creation time followed by 6 random digits, zero-padded, so a
        // draw of 4213 adds 004213 and every code has 20 digits.
        order.setOrderCode(CODE_TIME.format(now)
            + String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000)));
        order.setCustomerId(customerId);
        order.setSalesChannelId(context.getSalesChannelId());
        order.setPaymentMethodId(context.getSelectedPaymentMethodId());
        order.setSubtotalAmount(amounts.getSubtotalAmount());
        order.setDiscountAmount(amounts.getDiscountAmount());
        order.setShippingAmount(amounts.getShippingAmount());
        // The total is subtotal plus shipping without the discount, e.g. 41.50 + 8.00 = 49.50. The
        // payable amount is copied from the checkout as it was calculated there.
        order.setTotalAmount(amounts.getSubtotalAmount().add(amounts.getShippingAmount()));
        order.setPayableAmount(amounts.getPayableAmount());
        order.setStatus(Order.OrderStatus.PENDING);
        order.setPaymentStatus(Order.OrderPaymentStatus.UNPAID);
        order.setFulfillmentStatus(Order.OrderFulfillmentStatus.UNFULFILLED);
        order.setRefundStatus(Order.RefundStatus.NONE);
        order.setCustomerNotes(context.getCustomerNotes());
        order.setIpAddress(context.getIpAddress());
        order.setDiscountCode(context.getDiscountCode());
        var address = context.getUserAddress();
        // An address is stored only when shipping is required and an address was resolved;
        // otherwise the order has none.
        if (Boolean.TRUE.equals(context.getIsShippingRequired()) && address != null) {
            var shippingAddress = new Order.OrderShippingAddress();
            shippingAddress.setReceiverName(address.receiverName());
            shippingAddress.setPhone(address.phone());
            shippingAddress.setProvince(address.province());
            shippingAddress.setCity(address.city());
            shippingAddress.setDistrict(address.district());
            shippingAddress.setDetail(address.detail());
            order.setShippingAddress(shippingAddress);
        }
        order.setExpireAt(now.plus(PAYMENT_TIMEOUT));
        order.setCreatedAt(now);
        order.setUpdatedAt(now);
        // A null map acts as empty, so items without an entry get null metadata.
        Map<Long, OrderItem.SubscriptionMetadata> subscriptions =
            context.getSubscriptionMetadataByVariantId() == null ? Map.of()
                : context.getSubscriptionMetadataByVariantId();
        // The order is saved first because its items need its generated id. The items are then
        // saved in order and the response is built after the last one, so any failed save rolls
        // back the order too.
        return orderRepository.save(order)
            .flatMap(saved -> Flux.fromIterable(context.getItems())
                .map(item -> {
                    var orderItem = new OrderItem();
                    orderItem.setOrderId(saved.getId());
                    orderItem.setProductVariantId(item.getProductVariantId());
                    orderItem.setQuantity(item.getQuantity());
                    orderItem.setPrice(item.getPrice());
                    orderItem.setFulfilledQuantity(0);
                    orderItem.setSubscriptionMetadata(
                        subscriptions.get(item.getProductVariantId()));
                    return orderItem;
                })
                .concatMap(orderItemRepository::save)
                .then(Mono.fromSupplier(() -> new OrderCreateResponse(saved.getId(),
                    saved.getOrderCode(), saved.getPayableAmount(), saved.getExpireAt()))))
            .as(tx::transactional);
    }

    /**
     * Sets the order's fulfilment status from its items' fulfilled quantities.
     */
    public Mono<Void> refreshFulfillmentStatus(Order order) {
        return orderItemRepository.findAllByOrderId(order.getId())
            .collectList()
            .flatMap(items -> {
                // A null fulfilled quantity counts as neither done nor started; e.g. items at 2 of
                // 2 and 1 of 3 give fulfilled false and started true, hence PARTIALLY_FULFILLED.
                var fulfilled = items.stream().allMatch(item ->
                    item.getFulfilledQuantity() != null
                        && item.getFulfilledQuantity() >= item.getQuantity());
                var started = items.stream().anyMatch(item ->
                    item.getFulfilledQuantity() != null && item.getFulfilledQuantity() > 0);
                // allMatch is true for an empty list, so the isEmpty check keeps an order without
                // items UNFULFILLED.
                var status = fulfilled && !items.isEmpty()
                    ? Order.OrderFulfillmentStatus.FULFILLED
                    : started ? Order.OrderFulfillmentStatus.PARTIALLY_FULFILLED
                    : Order.OrderFulfillmentStatus.UNFULFILLED;
                // An unchanged status skips the save, so updatedAt stays as it was.
                if (status.equals(order.getFulfillmentStatus())) {
                    return Mono.empty();
                }
                var now = clock.instant();
                order.setFulfillmentStatus(status);
                // fulfilledAt is set on reaching FULFILLED and cleared when the status moves to
                // any other value.
                order.setFulfilledAt(Order.OrderFulfillmentStatus.FULFILLED.equals(status)
                    ? now : null);
                order.setUpdatedAt(now);
                return orderRepository.save(order);
            })
            .then();
    }
}
