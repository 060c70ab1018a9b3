package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Where orders come from (the web shop, a mini program ...), known by its code.
 */
@Data
@Table
public class SalesChannel {

    @Id
    private Long id;

    private String code;
}
