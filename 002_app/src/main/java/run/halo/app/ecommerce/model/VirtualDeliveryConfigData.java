package run.halo.app.ecommerce.model;

import lombok.Data;

/**
 * What a virtual delivery hands to the buyer: for FIXED_CONTENT, the content itself (a download
 * link, a key ...).
 */
@Data
public class VirtualDeliveryConfigData {

    private String content;
}
