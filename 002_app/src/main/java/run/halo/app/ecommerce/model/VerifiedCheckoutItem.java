package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A checkout item after the server checked it, priced from the variant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VerifiedCheckoutItem {

    private Long cartItemId;

    private Long productVariantId;

    private Integer quantity;

    private Long selectedShippingRateId;

    private BigDecimal price;
}
