/*
 * Result of initiatePayment: success flag, how the client proceeds, and the gateway's data.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

@Builder
public record PaymentInitiatePayload(
    boolean success,
    PaymentResponseType responseType,
    PaymentInitiateGatewayPayload payload
) {
}
