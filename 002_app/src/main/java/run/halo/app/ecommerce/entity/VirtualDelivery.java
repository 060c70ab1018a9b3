package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * What was delivered to the buyer for an order item of a virtual product.
 */
@Data
@Table
public class VirtualDelivery {

    @Id
    private Long id;

    private Long orderItemId;

    private String content;

    private Instant deliveredAt;
}
