package run.halo.post.resrict.read.starter.payment.properties;

import static run.halo.post.resrict.read.starter.payment.properties.WechatPayProperties.require;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Alipay open platform, RSA2 signed.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@ToString
@EqualsAndHashCode(callSuper = false)
public class AliPayProperties extends BasePayProperties {
    /**
     * The Alipay gateway the payer's browser posts the order to.
     */
    String serverUrl;
    String appId;
    /**
     * PKCS#8 private key of the app, PEM or bare Base64.
     */
    String merchantPrivateKey;
    /**
     * Alipay's public key, PEM or bare Base64.
     */
    String alipayPublicKey;

    @Override
    protected void requiredCheck() {
        require(serverUrl, "网关地址不能为空");
        require(appId, "应用ID不能为空");
        require(merchantPrivateKey, "商户私钥不能为空");
        require(alipayPublicKey, "支付宝公钥不能为空");
        require(getNotifyUrl(), "支付回调地址不能为空");
    }
}
