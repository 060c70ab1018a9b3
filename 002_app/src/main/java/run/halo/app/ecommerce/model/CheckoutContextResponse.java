/*
 * Whole checkout state sent to the client: items, address, amounts, source, sales channel and the
 * payment methods the buyer may choose.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.Builder;

@Builder
public record CheckoutContextResponse(
    String id,
    List<CheckoutItemResponse> items,
    Boolean isShippingRequired,
    CheckoutSource source,
    Long selectedAddressId,
    UserAddressUpsertRequest userAddress,
    CalculateResult calculateResult,
    Long salesChannelId,
    List<PaymentMethodPublicResponse> availablePaymentMethods
) {
}
