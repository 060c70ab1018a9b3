/*
 * Variant view for clients; toResponse copies id, product id, name and price but leaves out the
 * enabled flag.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import run.halo.app.ecommerce.entity.ProductVariant;

public record ProductVariantResponse(Long id, Long productId, String name, BigDecimal price) {

    public static ProductVariantResponse toResponse(ProductVariant variant) {
        return new ProductVariantResponse(variant.getId(), variant.getProductId(),
            variant.getName(), variant.getPrice());
    }
}
