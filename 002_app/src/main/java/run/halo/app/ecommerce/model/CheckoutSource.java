package run.halo.app.ecommerce.model;

/**
 * Where the checkout items come from: the buyer's cart, or a direct purchase of variants.
 */
public enum CheckoutSource {
    CART,
    BUY_NOW
}
