package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.entity.PaymentProvider;

/**
 * A payment method the buyer can choose, without its settings.
 */
public record PaymentMethodPublicResponse(Long id, PaymentProvider provider, String name,
                                          String displayName, String iconUrl) {
}
