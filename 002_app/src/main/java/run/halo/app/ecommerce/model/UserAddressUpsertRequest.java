package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;

/**
 * A shipping address entered at checkout.
 */
public record UserAddressUpsertRequest(
    @NotBlank String receiverName,
    @NotBlank String phone,
    String province,
    String city,
    String district,
    @NotBlank String detail
) {
}
