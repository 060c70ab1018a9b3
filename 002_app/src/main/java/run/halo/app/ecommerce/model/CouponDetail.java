/*
 * A coupon's code, name and the amount it takes off.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

public record CouponDetail(String code, String name, BigDecimal discountAmount) {
}
