/*
 * Product view for clients; mapProduct copies id, name and type field by field from the entity.
 */
package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.entity.Product;

public record ProductResponse(Long id, String name, Product.ProductType productType) {

    public static ProductResponse mapProduct(Product product) {
        return new ProductResponse(product.getId(), product.getName(), product.getProductType());
    }
}
