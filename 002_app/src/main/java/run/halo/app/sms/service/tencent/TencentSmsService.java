/*
 * Sends one verification code as a text message through the Tencent Cloud SMS client library.
 * sendSms builds an HTTP profile from the optional endpoint() override, then a client from the
 * configured key pair and region. It sends one request to the +86 form of the phone number, with
 * the code as the single template parameter, and turns any refusal into an IllegalStateException.
 */
package run.halo.app.sms.service.tencent;

import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.sms.v20210111.SmsClient;
import com.tencentcloudapi.sms.v20210111.models.SendSmsRequest;

import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

/**
 * Tencent Cloud SMS: the code is the template's only parameter.
 */
public class TencentSmsService extends AbstractSmsService {

    public TencentSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phone, String code) throws Exception {
        // The library's own endpoint and protocol stay in force unless endpoint() returns a URI.
        var httpProfile = new HttpProfile();
        var endpoint = endpoint();
        if (endpoint != null) {
            // The profile takes host and port without a scheme, so only the authority of the URI
            // is set here.
            httpProfile.setEndpoint(endpoint.getAuthority());
            httpProfile.setProtocol(endpoint.getScheme() + "://");
        }
        var clientProfile = new ClientProfile();
        clientProfile.setHttpProfile(httpProfile);
        // When no region is configured, the client falls back to a fixed default region.
        var client = new SmsClient(
            new Credential(properties.getAccessKeyId(), properties.getAccessKeySecret()),
            properties.getRegion() == null ? "ap-guangzhou" : properties.getRegion(),
            clientProfile);
        var request = new SendSmsRequest();
        // The request carries exactly one number, so the status set below has at most one entry to
        // inspect.
        request.setPhoneNumberSet(new String[] {"+86" + nationalNumber(phone)});
        request.setSmsSdkAppId(properties.getSdkAppId());
        request.setSignName(properties.getSignName());
        request.setTemplateId(properties.getTemplateCode());
        request.setTemplateParamSet(new String[] {code});
        var statuses = client.SendSms(request).getSendStatusSet();
        // Only the first status is checked, and its code is compared without regard to case; an
        // absent or empty status set also counts as a refusal.
        if (statuses == null || statuses.length == 0
            || !"Ok".equalsIgnoreCase(statuses[0].getCode())) {
            throw new IllegalStateException("Tencent Cloud SMS refused: "
                + (statuses == null || statuses.length == 0 ? "no status"
                : statuses[0].getCode() + " " + statuses[0].getMessage()));
        }
    }
}
