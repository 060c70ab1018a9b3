/*
 * Admin view of one order item, including how many units were fulfilled.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

public record AdminOrderItemResponse(Long id, Long productVariantId, Integer quantity,
                                     BigDecimal price, Integer fulfilledQuantity) {
}
