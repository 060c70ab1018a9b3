/*
 * Holds the EasyPay gateway settings and checks them. validate checks the gateway URL, merchant
 * id, private key and notify URL in that order, and throws HTTP 400 for the first one that is
 * missing or malformed. enabledPayTypes separately works out which supported pay types are
 * offered.
 */
package run.halo.post.resrict.read.starter.payment.properties;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@ToString
@EqualsAndHashCode(callSuper = false)
public class EasyPayProperties extends BasePayProperties {
    String serverUrl;
    String merchantId;
    String merchantPrivateKey;
    String type;
    String payTypes;
    String cid;

    /**
     * A non-null payTypes takes priority over type. It is split on commas, trimmed and matched
     * against the supported list, keeping the supported order. For example, " wechat,alipay,foo"
     * gives [alipay, wechat], and "" gives an empty list. Otherwise, a supported type gives just
     * that type, and anything else gives both.
     */
    public List<String> enabledPayTypes() {
        List<String> supportedPayTypes = List.of("alipay", "wechat");

        if (payTypes != null) {
            return supportedPayTypes.stream()
                    .filter(payType -> Arrays.stream(payTypes.split(","))
                            .map(String::trim)
                            .anyMatch(payType::equals))
                    .toList();
        }

        if (type != null && supportedPayTypes.contains(type)) {
            return List.of(type);
        }

        return supportedPayTypes;
    }

    @Override
    public void validate() {
        requiredCheck();
    }

    /**
     * 校验必输字段
     */
    @Override
    protected void requiredCheck() {
        validateServerUrl();
        if (!StringUtils.hasText(merchantId)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "商户号不能为空");
        }
        if (!StringUtils.hasText(merchantPrivateKey)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "商户私钥不能为空");
        }
        if (!StringUtils.hasText(getNotifyUrl())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "支付回调地址不能为空");
        }
    }

    private void validateServerUrl() {
        if (!StringUtils.hasText(serverUrl)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "网关地址不能为空");
        }

        // URI.create's syntax errors and the scheme/host rejection below both raise
        // IllegalArgumentException, so both map to one 400. For example, "pay.example.com" has no
        // scheme.
        try {
            URI uri = URI.create(serverUrl);
            if ((!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
                    || !StringUtils.hasText(uri.getHost())) {
                throw new IllegalArgumentException("Invalid gateway URL");
            }
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "网关地址格式不正确");
        }
    }
}
