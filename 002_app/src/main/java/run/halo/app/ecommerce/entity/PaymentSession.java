package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * One attempt to pay an order with a payment method.
 */
@Data
@Table
public class PaymentSession {

    @Id
    private Long id;

    private Long orderId;

    private Long paymentMethodId;

    private BigDecimal amount;

    private PaymentSessionStatus status;

    private String gatewayTradeNo;

    private String gatewayNotifyPayload;

    private Instant paidAt;

    private Instant createdAt;

    public enum PaymentSessionStatus {
        PENDING,
        SUCCESS,
        CANCELLED
    }
}
