package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Items to check out. A cart item names its cart row; a direct purchase names the variant and
 * quantity.
 */
public record PrepareCheckoutRequest(
    @NotNull CheckoutSource source,
    @Nullable Long selectedAddressId,
    @NotEmpty List<Item> items
) {

    public record Item(
        @Nullable Long cartItemId,
        @Nullable Long productVariantId,
        @Nullable @Positive Integer quantity,
        @Nullable Long selectedShippingRateId
    ) {
    }
}
