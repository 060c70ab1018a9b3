package run.halo.post.resrict.read.starter.entity.response;

import lombok.Builder;
import lombok.Data;

/**
 * One way to pay offered to the user: the provider setting's name and, for easypay, the method.
 */
@Data
@Builder
public class PayProviderResponse {
    private String label;
    private String name;
    private String payType;
}
