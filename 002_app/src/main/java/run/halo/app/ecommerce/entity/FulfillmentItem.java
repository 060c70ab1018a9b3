/*
 * Maps how many units of one order item a fulfilment covers.
 */
package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Table
public class FulfillmentItem {

    @Id
    private Long id;

    private Long fulfillmentId;

    private Long orderItemId;

    private Integer quantity;
}
