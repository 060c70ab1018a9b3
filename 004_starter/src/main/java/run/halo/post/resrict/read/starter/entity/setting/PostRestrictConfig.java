package run.halo.post.resrict.read.starter.entity.setting;

import java.util.List;

import lombok.Data;

/**
 * The plugin's {@code basic} setting group.
 */
@Data
public class PostRestrictConfig {
    private boolean allowPay;
    private PayReadSetting payReadSetting = new PayReadSetting();
    private boolean allowQR;
    private QrGroup qrGroup = new QrGroup();

    @Data
    public static class PayReadSetting {
        /**
         * The order subject shown by the payment provider.
         */
        private String subject;
        /**
         * Minutes an unpaid order stays payable.
         */
        private long payCancelDuration;
    }

    /**
     * The WeChat MP (official account) that answers scan codes.
     */
    @Data
    public static class QrGroup {
        private String token;
        private String encodingAESKey;
        private String appId;
        private String qrImg;
        private String qrName;
        private boolean autoReply;
        private String defaultReply;
        private List<ReplySetting> replyList;
    }

    @Data
    public static class ReplySetting {
        private String key;
        private String content;
    }
}
