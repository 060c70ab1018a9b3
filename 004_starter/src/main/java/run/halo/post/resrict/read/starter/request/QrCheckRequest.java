package run.halo.post.resrict.read.starter.request;

import lombok.Data;

@Data
public class QrCheckRequest {
    /**
     * The reply code the MP account sent.
     */
    private String code;
}
