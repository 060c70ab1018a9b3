package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;

/**
 * How a virtual product variant is delivered once paid.
 */
@Data
@Table
public class VirtualDeliveryConfig {

    @Id
    private Long id;

    private Long productVariantId;

    private DeliveryType deliveryType;

    private Boolean isEnabled;

    private DeliveryConfig config;

    /**
     * Each type names the delivery handler that supports it.
     */
    public enum DeliveryType {
        FIXED_CONTENT
    }

    /**
     * The handler's settings; kept as JSON in the config row.
     */
    @Data
    public static class DeliveryConfig {

        private VirtualDeliveryConfigData data;
    }
}
