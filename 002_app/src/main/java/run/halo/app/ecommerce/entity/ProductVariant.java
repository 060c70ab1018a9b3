package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A purchasable form of a product with its own price.
 */
@Data
@Table
public class ProductVariant {

    @Id
    private Long id;

    private Long productId;

    private String name;

    private BigDecimal price;

    private Boolean enabled;
}
