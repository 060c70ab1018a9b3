/*
 * Runs automatic delivery of a virtual-goods fulfillment inside one transaction and records each
 * state change in the fulfillment history. A pending or failed fulfillment is moved to PROCESSING.
 * Each item is then resolved to its order item, the variant's enabled delivery config and the
 * first handler supporting its delivery type, and that handler performs the delivery. When every
 * item succeeds, the fulfillment becomes COMPLETED, fulfilled quantities and the order's
 * fulfillment status are updated, and a completion event is published. A delivery error instead
 * marks the fulfillment FAILED and may schedule a retry. All timestamps come from the shared clock
 * field.
 */
package run.halo.app.ecommerce.fulfillment;

import java.time.Clock;
import java.time.Duration;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalEventPublisher;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.delivery.VirtualDeliveryHandler;
import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.Fulfillment.FulfillmentStatus;
import run.halo.app.ecommerce.entity.FulfillmentHistory;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig.DeliveryType;
import run.halo.app.ecommerce.event.FulfillmentCompletedEvent;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;
import run.halo.app.ecommerce.repository.FulfillmentHistoryRepository;
import run.halo.app.ecommerce.repository.FulfillmentItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.VirtualDeliveryConfigRepository;
import run.halo.app.ecommerce.service.OrderService;

@Slf4j
@Service
@RequiredArgsConstructor
public class VirtualFulfillmentProcessor {

    /**
     * Failures allowed before giving up; with the delays below, a fulfillment gets a retry time 5
     * and then 15 minutes after its first two failures, and the third failure is final.
     */
    private static final int MAX_RETRY_COUNT = 3;

    private static final Duration[] RETRY_DELAYS = {
        Duration.ofMinutes(5),
        Duration.ofMinutes(15),
        Duration.ofMinutes(60)
    };

    private final FulfillmentRepository fulfillmentRepository;
    private final FulfillmentItemRepository fulfillmentItemRepository;
    private final OrderItemRepository orderItemRepository;
    private final VirtualDeliveryConfigRepository virtualDeliveryConfigRepository;
    private final FulfillmentHistoryRepository fulfillmentHistoryRepository;
    private final List<VirtualDeliveryHandler> deliveryHandlers;
    private final TransactionalOperator tx;
    private final TransactionalEventPublisher eventPublisher;
    private final OrderRepository orderRepository;
    private final OrderService orderService;

    /**
     * Replaceable through setClock, so timestamps and retry times can be made predictable.
     */
    private Clock clock = Clock.systemUTC();

    /**
     * Completes empty without doing anything when the id is unknown or the fulfillment is
     * PROCESSING or COMPLETED. Delivery and completion errors are absorbed by markFailed, so the
     * transaction commits the FAILED state instead of rolling back. Only errors raised while
     * starting the attempt or while recording the failure propagate and undo the whole chain.
     */
    public Mono<Void> processFulfillment(Long fulfillmentId) {
        return fulfillmentRepository.findById(fulfillmentId)
            .filter(VirtualFulfillmentProcessor::isProcessable)
            .flatMap(fulfillment -> {
                // Kept before it is overwritten, so the AUTO_ATTEMPT history entry records the
                // real previous status.
                var oldStatus = fulfillment.getStatus();
                fulfillment.setStatus(FulfillmentStatus.PROCESSING);
                fulfillment.setProcessedAt(clock.instant());
                fulfillment.setUpdatedAt(clock.instant());
                fulfillment.setFailureMessage(null);
                return fulfillmentRepository.save(fulfillment)
                    .delayUntil(saved -> logHistory(saved, "AUTO_ATTEMPT",
                        oldStatus.name(), FulfillmentStatus.PROCESSING.name(),
                        "Starting auto-fulfillment", "SYSTEM"));
            })
            .flatMap(this::executeFulfillment)
            .as(tx::transactional)
            .then();
    }

    /**
     * Items are delivered through flatMap, so they may run concurrently, and the first error stops
     * the chain. An item whose order item is not found is skipped. A missing or disabled config,
     * unparseable config data or an unsupported delivery type raises IllegalStateException. These
     * errors, and any from markCompleted, reach onErrorResume and become a FAILED record.
     */
    private Mono<Fulfillment> executeFulfillment(Fulfillment fulfillment) {
        return fulfillmentItemRepository.findAllByFulfillmentId(fulfillment.getId())
            .flatMap(fulfillmentItem -> orderItemRepository.findById(fulfillmentItem.getOrderItemId())
                .flatMap(orderItem -> virtualDeliveryConfigRepository
                    .findByProductVariantId(orderItem.getProductVariantId())
                    .filter(config -> Boolean.TRUE.equals(config.getIsEnabled()))
                    .switchIfEmpty(Mono.error(() -> new IllegalStateException(
                        "No enabled delivery config found for product variant "
                            + orderItem.getProductVariantId())))
                    .flatMap(config -> {
                        var configData = parseConfigData(config);
                        if (configData == null) {
                            return Mono.error(new IllegalStateException(
                                "Failed to parse delivery config for variant "
                                    + orderItem.getProductVariantId()));
                        }
                        var handler = findHandler(config.getDeliveryType());
                        if (handler == null) {
                            return Mono.error(new IllegalStateException(
                                "No handler found for delivery type: "
                                    + config.getDeliveryType()));
                        }
                        return handler.deliver(orderItem, configData);
                    })
                )
                .then()
            )
            .then(Mono.defer(() -> markCompleted(fulfillment)))
            .onErrorResume(e -> markFailed(fulfillment, e));
    }

    private Mono<Fulfillment> markCompleted(Fulfillment fulfillment) {
        fulfillment.setStatus(FulfillmentStatus.COMPLETED);
        fulfillment.setCompletedAt(clock.instant());
        fulfillment.setFailureMessage(null);
        fulfillment.setNextRetryAt(null);
        log.info("Fulfillment {} completed successfully", fulfillment.getId());
        return fulfillmentRepository.save(fulfillment)
            .flatMap(saved -> logHistory(saved, "DELIVERED",
                FulfillmentStatus.PROCESSING.name(),
                FulfillmentStatus.COMPLETED.name(),
                "Auto-fulfillment success", "SYSTEM")
                .thenReturn(saved))
            .delayUntil(this::incrementFulfilledQuantities)
            .delayUntil(this::refreshOrderFulfillmentStatus)
            .flatMap(saved -> eventPublisher
                .publishEvent(source -> new FulfillmentCompletedEvent(source, saved.getId()))
                .thenReturn(saved));
    }

    private Mono<Void> incrementFulfilledQuantities(Fulfillment fulfillment) {
        return fulfillmentItemRepository
            .findAllByFulfillmentId(fulfillment.getId())
            .flatMap(item -> orderItemRepository
                .incrementFulfilledQuantity(item.getOrderItemId(), item.getQuantity())
                .doOnNext(affectedRows -> {
                    // Zero affected rows is only logged as a warning; the fulfillment still counts
                    // as completed.
                    if (affectedRows == 0) {
                        log.warn("Fulfilled quantity of order item {} was not incremented for "
                                + "fulfillment {} because it seems already counted",
                            item.getOrderItemId(), fulfillment.getId());
                    }
                }))
            .then()
            .onErrorResume(e -> {
                log.error("Failed to count fulfilled quantities of fulfillment {}",
                    fulfillment.getId(), e);
                return Mono.empty();
            });
    }

    private Mono<Void> refreshOrderFulfillmentStatus(Fulfillment fulfillment) {
        return orderRepository.findById(fulfillment.getOrderId())
            .flatMap(orderService::refreshFulfillmentStatus)
            .onErrorResume(e -> {
                log.error("Failed to refresh fulfillment status of order {}",
                    fulfillment.getOrderId(), e);
                return Mono.empty();
            });
    }

    private Mono<Fulfillment> markFailed(Fulfillment fulfillment, Throwable t) {
        // The stack trace is logged only when debug logging is enabled; the warning or error below
        // always carries the message.
        if (log.isDebugEnabled()) {
            log.error("Fulfillment {} failed during processing", fulfillment.getId(), t);
        }
        var errorMessage = t.getMessage();
        fulfillment.setStatus(FulfillmentStatus.FAILED);
        fulfillment.setFailureMessage(errorMessage);
        // Worked example: a null or 0 count becomes 1 and uses delay index 0 (5 minutes); 1
        // becomes 2 with 15 minutes; 2 becomes 3, which fails the limit check, so the failure is
        // permanent and no new retry time is set.
        var retryCount = fulfillment.getRetryCount() == null
            ? 0
            : fulfillment.getRetryCount();
        fulfillment.setRetryCount(retryCount + 1);
        // Schedule another attempt with a growing delay until the retry limit is reached.
        if (fulfillment.getRetryCount() < MAX_RETRY_COUNT) {
            var delayIndex = Math.min(retryCount, RETRY_DELAYS.length - 1);
            fulfillment.setNextRetryAt(clock.instant().plus(RETRY_DELAYS[delayIndex]));
            log.warn("Fulfillment {} failed (retry {}/{}), next retry at {}: {}",
                fulfillment.getId(), fulfillment.getRetryCount(), MAX_RETRY_COUNT,
                fulfillment.getNextRetryAt(), errorMessage);
        } else {
            log.error("Fulfillment {} failed permanently after {} retries: {}",
                fulfillment.getId(), MAX_RETRY_COUNT, errorMessage);
        }
        // statusBefore is PROCESSING because processFulfillment always sets that status before
        // delivery starts. The order status is refreshed so that it reflects the failure.
        return fulfillmentRepository.save(fulfillment)
            .flatMap(saved -> logHistory(saved, "FAILED",
                FulfillmentStatus.PROCESSING.name(),
                FulfillmentStatus.FAILED.name(),
                errorMessage, "SYSTEM")
                .thenReturn(saved))
            .delayUntil(this::refreshOrderFulfillmentStatus);
    }

    /**
     * Writes one history row stamped with the current clock time; every caller passes the operator
     * SYSTEM.
     */
    private Mono<Void> logHistory(Fulfillment fulfillment, String action,
                                   String statusBefore, String statusAfter,
                                   String message, String operator) {
        return fulfillmentHistoryRepository.save(FulfillmentHistory.builder()
            .fulfillmentId(fulfillment.getId())
            .action(action)
            .statusBefore(statusBefore)
            .statusAfter(statusAfter)
            .message(message)
            .operator(operator)
            .createdAt(clock.instant())
            .build()
        ).then();
    }

    @Nullable
    private VirtualDeliveryHandler findHandler(DeliveryType deliveryType) {
        // The first handler in list order that supports the type wins; a null result makes
        // executeFulfillment fail the item.
        return deliveryHandlers.stream()
            .filter(h -> h.supports(deliveryType))
            .findFirst()
            .orElse(null);
    }

    /**
     * A null result here makes executeFulfillment reject the item with an IllegalStateException.
     */
    @Nullable
    private VirtualDeliveryConfigData parseConfigData(VirtualDeliveryConfig config) {
        return config.getConfig().getData();
    }

    /**
     * Only PENDING and FAILED qualify; retry count and next retry time are not checked here.
     */
    private static boolean isProcessable(Fulfillment fulfillment) {
        var status = fulfillment.getStatus();
        return FulfillmentStatus.PENDING.equals(status)
            || FulfillmentStatus.FAILED.equals(status);
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

}
