package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * The order a checkout created, to be paid before it expires.
 */
public record OrderCreateResponse(Long orderId, String orderCode, BigDecimal payableAmount,
                                  Instant expireAt) {
}
