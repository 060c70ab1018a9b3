package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A way to pay offered on a sales channel, served by the provider it names.
 */
@Data
@Table
public class PaymentMethod {

    @Id
    private Long id;

    private Long salesChannelId;

    private PaymentProvider provider;

    private String name;

    private Boolean enabled;

    private Integer sortOrder;

    private PaymentMethodConfig config;
}
