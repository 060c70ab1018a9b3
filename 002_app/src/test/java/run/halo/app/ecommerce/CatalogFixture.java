/*
 * Test helpers that save a product with one enabled variant, or an enabled WeChat Pay payment
 * method, through the shop's reactive repositories. Each call blocks until the row is stored and
 * returns the saved entity with its generated id.
 */
package run.halo.app.ecommerce;

import java.math.BigDecimal;
import java.util.Map;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;

/**
 * Catalogue rows for the tests, saved through the shop's repositories.
 */
public final class CatalogFixture {

    private CatalogFixture() {
    }

    /**
     * Saves a product of the given type named after that type, then one enabled variant priced
     * from the given string.
     */
    public static ProductVariant variant(ProductRepository products,
        ProductVariantRepository variants, Product.ProductType type, String price) {
        var product = new Product();
        product.setName("Test " + type);
        product.setProductType(type);
        // The product must be saved first, because the variant needs the product's generated id.
        product = products.save(product).block();
        var variant = new ProductVariant();
        variant.setProductId(product.getId());
        variant.setName("Standard");
        // The price is passed as a string so the BigDecimal keeps its exact scale; for example,
        // "9.90" stays 9.90 instead of becoming a binary fraction.
        variant.setPrice(new BigDecimal(price));
        variant.setEnabled(true);
        return variants.save(variant).block();
    }

    /**
     * Saves an enabled WeChat Pay method for the given sales channel with sort order 0.
     */
    public static PaymentMethod wechatPay(PaymentMethodRepository methods, Long salesChannelId) {
        var method = new PaymentMethod();
        method.setSalesChannelId(salesChannelId);
        method.setProvider(PaymentProvider.WECHAT_PAY);
        method.setName("WeChat Pay");
        method.setEnabled(true);
        method.setSortOrder(0);
        var config = new PaymentMethodConfig();
        // Only appId is set, which is enough for the method to be listed at checkout, as the
        // prepare test shows.
        config.setSettings(Map.of("appId", "wx-test"));
        method.setConfig(config);
        return methods.save(method).block();
    }
}
