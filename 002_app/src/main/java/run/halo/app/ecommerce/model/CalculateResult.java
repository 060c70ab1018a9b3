/*
 * Carries the four amounts of a checkout; e.g. subtotal 100, discount 10 and shipping 8 give
 * payable 98.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The amounts of a checkout: payable = subtotal - discount + shipping.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CalculateResult {

    private BigDecimal subtotalAmount;

    private BigDecimal discountAmount;

    private BigDecimal shippingAmount;

    private BigDecimal payableAmount;
}
