package run.halo.post.resrict.read.starter.payment.entity.response;

import lombok.Builder;
import lombok.Data;

/**
 * The acknowledgement WeChat Pay expects for its notify.
 */
@Data
@Builder
public class NotifyResponse {
    private String code;
    private String message;
}
