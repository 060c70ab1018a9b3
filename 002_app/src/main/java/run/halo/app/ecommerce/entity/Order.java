/*
 * Maps an order row: its code, the customer, sales channel and payment method ids, its amounts,
 * four status enums, buyer notes, a JSON shipping address, discount code and timestamps.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * ORDER is a reserved word: the table is ORDERS.
 */
@Data
@Table("ORDERS")
public class Order {

    @Id
    private Long id;

    private String orderCode;

    private Long customerId;

    private Long salesChannelId;

    private Long paymentMethodId;

    private BigDecimal totalAmount;

    /**
     * Subtotal, discount, shipping and payable mirror CalculateResult, where payable is subtotal
     * minus discount plus shipping, e.g. 100 - 10 + 8 = 98.
     */
    private BigDecimal subtotalAmount;

    private BigDecimal discountAmount;

    private BigDecimal shippingAmount;

    private BigDecimal payableAmount;

    /**
     * Order, payment, fulfilment and refund progress sit in separate enums, so each can change
     * without touching the others.
     */
    private OrderStatus status;

    private OrderPaymentStatus paymentStatus;

    private OrderFulfillmentStatus fulfillmentStatus;

    private RefundStatus refundStatus;

    private String customerNotes;

    private String ipAddress;

    private OrderShippingAddress shippingAddress;

    private String discountCode;

    private Instant fulfilledAt;

    /**
     * Payment deadline, also returned to the buyer in OrderCreateResponse.
     */
    private Instant expireAt;

    private Instant createdAt;

    private Instant updatedAt;

    public enum OrderStatus {
        PENDING
    }

    public enum OrderPaymentStatus {
        UNPAID
    }

    public enum OrderFulfillmentStatus {
        UNFULFILLED,
        PARTIALLY_FULFILLED,
        FULFILLED
    }

    public enum RefundStatus {
        NONE
    }

    /**
     * Where a shipped order goes; kept as JSON in the order row.
     */
    @Data
    public static class OrderShippingAddress {

        private String receiverName;

        private String phone;

        private String province;

        private String city;

        private String district;

        private String detail;
    }
}
