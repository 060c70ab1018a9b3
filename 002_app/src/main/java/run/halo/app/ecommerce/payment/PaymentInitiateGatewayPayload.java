package run.halo.app.ecommerce.payment;

import lombok.Builder;

/**
 * The gateway's own answer to a payment initiation, one field per gateway.
 */
@Builder
public record PaymentInitiateGatewayPayload(PaymentInitiateWechatPayPayload wechatPay) {
}
