/*
 * Sends an SMS verification code through the Aliyun dysmsapi client and holds the Config builder
 * that AliyunPnvsSmsService reuses. A new client is built for each send, and the phone is cut to
 * its last 11 digits. A response code other than OK, compared ignoring case, becomes an
 * IllegalStateException.
 */
package run.halo.app.sms.service.aliyun;

import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.teaopenapi.models.Config;

import java.util.Map;

import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

/**
 * Aliyun SMS (dysmsapi): the code goes into the template parameter "code".
 */
public class AliyunSmsService extends AbstractSmsService {

    public AliyunSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phone, String code) throws Exception {
        var client = new Client(config(properties, endpoint(), "dysmsapi.aliyuncs.com"));
        var request = new SendSmsRequest()
            .setPhoneNumbers(nationalNumber(phone))
            .setSignName(properties.getSignName())
            .setTemplateCode(properties.getTemplateCode())
            .setTemplateParam(codeParam(Map.of("code", code)));
        var body = client.sendSms(request).getBody();
        if (!"OK".equalsIgnoreCase(body.getCode())) {
            throw new IllegalStateException(
                "Aliyun SMS refused: " + body.getCode() + " " + body.getMessage());
        }
    }

    /**
     * The region defaults to cn-hangzhou when unset. With no configured endpoint, the given
     * default host is used. Otherwise only the URI's authority (host and port) and scheme are
     * kept, so any path in the configured address is dropped.
     */
    static Config config(SmsProperties properties, java.net.URI endpoint,
        String defaultEndpoint) {
        var config = new Config()
            .setAccessKeyId(properties.getAccessKeyId())
            .setAccessKeySecret(properties.getAccessKeySecret())
            .setRegionId(properties.getRegion() == null ? "cn-hangzhou" : properties.getRegion());
        if (endpoint == null) {
            return config.setEndpoint(defaultEndpoint);
        }
        return config.setEndpoint(endpoint.getAuthority()).setProtocol(endpoint.getScheme());
    }
}
