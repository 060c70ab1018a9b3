package run.halo.app.ecommerce.entity;

import java.util.Map;

import lombok.Data;

/**
 * The provider settings of a payment method, as the provider's config form holds them; kept as
 * JSON in the payment method row.
 */
@Data
public class PaymentMethodConfig {

    private Map<String, Object> settings;
}
