/*
 * Sends an SMS verification code through the Aliyun dypnsapi client, reusing AliyunSmsService's
 * client configuration. Each send builds a new client and passes the code and the validity in
 * whole minutes. It throws IllegalStateException unless the response reports both success and the
 * code OK.
 */
package run.halo.app.sms.service.aliyun;

import com.aliyun.dypnsapi20170525.Client;
import com.aliyun.dypnsapi20170525.models.SendSmsVerifyCodeRequest;

import java.util.Map;

import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

/**
 * Aliyun number verification service (dypnsapi) SMS verification codes: the code and its validity
 * in minutes go into the template parameters "code" and "min".
 */
public class AliyunPnvsSmsService extends AbstractSmsService {

    public AliyunPnvsSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phone, String code) throws Exception {
        var client = new Client(
            AliyunSmsService.config(properties, endpoint(), "dypnsapi.aliyuncs.com"));
        // The timeout in seconds is floored to whole minutes, with at least 1: 300 gives 5, 90
        // gives 1 and 30 gives 1.
        var minutes = Math.max(1, properties.getTimeout() / 60);
        var request = new SendSmsVerifyCodeRequest()
            .setPhoneNumber(nationalNumber(phone))
            .setSignName(properties.getSignName())
            .setTemplateCode(properties.getTemplateCode())
            .setTemplateParam(codeParam(Map.of("code", code, "min", String.valueOf(minutes))));
        var body = client.sendSmsVerifyCode(request).getBody();
        if (!Boolean.TRUE.equals(body.getSuccess()) || !"OK".equalsIgnoreCase(body.getCode())) {
            throw new IllegalStateException(
                "Aliyun PNVS refused: " + body.getCode() + " " + body.getMessage());
        }
    }
}
