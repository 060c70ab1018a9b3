package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Table
public class OrderItem {

    @Id
    private Long id;

    private Long orderId;

    private Long productVariantId;

    private Integer quantity;

    private BigDecimal price;

    private Integer fulfilledQuantity;

    private SubscriptionMetadata subscriptionMetadata;

    /**
     * The billing cycle of a subscription item; kept as JSON in the item row.
     */
    @Data
    public static class SubscriptionMetadata {

        private String interval;

        private Integer intervalCount;
    }
}
