/*
 * Lists the gateways a PaymentMethod can name; WECHAT_PAY is its only value.
 */
package run.halo.app.ecommerce.entity;

public enum PaymentProvider {
    WECHAT_PAY
}
