/*
 * Cart row linking a customer to a product variant and the quantity wanted.
 */
package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Table
public class CartItem {

    @Id
    private Long id;

    private Long customerId;

    private Long productVariantId;

    private Integer quantity;
}
