package run.halo.post.resrict.read.starter.payment.properties;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

/**
 * WeChat Pay v3 with the platform public key (no certificate download).
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@ToString
@EqualsAndHashCode(callSuper = false)
public class WechatPayProperties extends BasePayProperties {
    /**
     * The WeChat Pay API server.
     */
    String serverUrl;
    String appId;
    String merchantId;
    /**
     * PKCS#8 private key, PEM or bare Base64.
     */
    String merchantPrivateKey;
    String merchantSerialNumber;
    String apiV3Key;
    /**
     * WeChat Pay's public key, PEM or bare Base64, and its id.
     */
    String platformPublicKey;
    String platformPublicKeyId;

    @Override
    protected void requiredCheck() {
        require(serverUrl, "网关地址不能为空");
        require(appId, "应用ID不能为空");
        require(merchantId, "商户号不能为空");
        require(merchantPrivateKey, "商户私钥不能为空");
        require(merchantSerialNumber, "商户证书序列号不能为空");
        require(apiV3Key, "APIv3密钥不能为空");
        require(platformPublicKey, "微信支付公钥不能为空");
        require(platformPublicKeyId, "微信支付公钥ID不能为空");
        require(getNotifyUrl(), "支付回调地址不能为空");
    }

    static void require(String value, String message) {
        if (!StringUtils.hasText(value)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, message);
        }
    }
}
