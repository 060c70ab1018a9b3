/*
 * Maps one fulfilment row of an order: its status, retry count and next retry time, the last
 * failure message and timestamps, while its items sit in FulfillmentItem rows carrying its id.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * One delivery of some items of an order.
 */
@Data
@Table
public class Fulfillment {

    @Id
    private Long id;

    private Long orderId;

    private FulfillmentStatus status;

    private Integer retryCount;

    private Instant nextRetryAt;

    private String failureMessage;

    private Instant processedAt;

    private Instant completedAt;

    private Instant updatedAt;

    public enum FulfillmentStatus {
        PENDING,
        PROCESSING,
        COMPLETED,
        FAILED
    }
}
