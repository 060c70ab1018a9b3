package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * The shop's record of a buyer, one per user name.
 */
@Data
@Table
public class Customer {

    @Id
    private Long id;

    private String userId;

    private Instant createdAt;
}
