package run.halo.post.resrict.read.starter.entity;

import lombok.Builder;
import lombok.Data;

/**
 * The scan code to send to the MP account, with the account's QR image and name.
 */
@Data
@Builder
public class PostScanCodeResult {
    private String code;
    private String qrImg;
    private String name;
}
