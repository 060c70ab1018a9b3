package run.halo.app.sms.properties;

import lombok.Data;

/**
 * Settings of the SMS sender (the notifier config "default-sms-notifier"). The credential fields
 * are the provider's: access key id and secret (Aliyun), secret id and key (Tencent Cloud), public
 * and private key (UCloud). {@code endpoint} is the provider's server address, such as
 * {@code https://dysmsapi.aliyuncs.com}; empty means the provider's own.
 */
@Data
public class SmsProperties {

    private boolean enable;

    private Provider provider;

    private Integer codeLength = 6;

    /**
     * Seconds a code stays valid.
     */
    private Integer timeout = 300;

    private String accessKeyId;

    private String accessKeySecret;

    private String signName;

    private String templateCode;

    /**
     * Tencent Cloud SMS application id.
     */
    private String sdkAppId;

    private String region;

    /**
     * UCloud project id.
     */
    private String projectId;

    private String endpoint;

    public enum Provider {
        aliyun,
        aliyunPnvs,
        tencent,
        local,
        ucloud
    }
}
