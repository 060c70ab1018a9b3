package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The whole checkout the mini program submits; the server rebuilds and checks it.
 */
public record MpCheckoutSubmitRequest(
    @NotNull CheckoutSource source,
    @Nullable Long selectedAddressId,
    @NotEmpty List<PrepareCheckoutRequest.Item> items,
    @Nullable @Size(max = 500) String customerNotes,
    @Nullable UserAddressUpsertRequest userAddress,
    @Nullable Boolean saveAsNewAddress,
    @Nullable Long selectedPaymentMethodId,
    @Nullable BigDecimal expectedPayableAmount
) {
}
