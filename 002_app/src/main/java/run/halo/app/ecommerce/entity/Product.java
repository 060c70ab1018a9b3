package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Table
public class Product {

    @Id
    private Long id;

    private String name;

    private ProductType productType;

    /**
     * Physical products are shipped; virtual ones are delivered by a delivery handler.
     */
    public enum ProductType {
        PHYSICAL,
        VIRTUAL
    }
}
