package run.halo.app.sms.service.local;

import lombok.extern.slf4j.Slf4j;

import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

/**
 * Sends nothing: writes the code to the log, for trying the SMS flows without a provider.
 */
@Slf4j
public class LocalSmsService extends AbstractSmsService {

    public LocalSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phone, String code) {
        log.info("Local SMS to {}: your verification code is {}", phone, code);
    }
}
