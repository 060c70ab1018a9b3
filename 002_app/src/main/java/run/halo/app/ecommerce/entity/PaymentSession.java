package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;

/**
 * One attempt to pay an order with a payment method.
 */
@Data
public class PaymentSession {

    private BigDecimal amount;

    private PaymentSessionStatus status;

    private String gatewayTradeNo;

    private String gatewayNotifyPayload;

    private Instant paidAt;

    public enum PaymentSessionStatus {
        PENDING,
        SUCCESS,
        CANCELLED
    }
}
