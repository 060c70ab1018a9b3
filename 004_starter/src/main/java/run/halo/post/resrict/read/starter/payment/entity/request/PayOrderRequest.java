package run.halo.post.resrict.read.starter.payment.entity.request;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

/**
 * An order to hand to a payment provider; the amount is in fen (1/100 yuan).
 */
@Data
@Builder
public class PayOrderRequest {
    private String orderId;
    private Instant expiredAt;
    private String description;
    private int amount;
    /**
     * Where the provider sends the payer back after paying.
     */
    private String returnUrl;
    private String userAgent;
    private String clientIp;
    /**
     * The easypay method (alipay or wechat); null for the others.
     */
    private String payType;
}
