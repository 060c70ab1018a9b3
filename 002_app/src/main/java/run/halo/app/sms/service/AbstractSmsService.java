package run.halo.app.sms.service;

import java.net.URI;
import java.util.Map;

import org.springframework.util.StringUtils;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.sms.properties.SmsProperties;

/**
 * One SMS provider: sends a verification code to a phone number, blocking, and throws when the
 * provider refuses it.
 */
public abstract class AbstractSmsService {

    protected final SmsProperties properties;

    protected AbstractSmsService(SmsProperties properties) {
        this.properties = properties;
    }

    public abstract void sendSms(String phone, String code) throws Exception;

    /**
     * The provider's server address from the settings, or null for the provider's own.
     */
    protected URI endpoint() {
        return StringUtils.hasText(properties.getEndpoint())
            ? URI.create(properties.getEndpoint()) : null;
    }

    protected static String codeParam(Map<String, ?> params) throws Exception {
        return JsonUtils.mapper().writeValueAsString(params);
    }

    /**
     * The last 11 digits: the mainland number without its country code.
     */
    protected static String nationalNumber(String phone) {
        return phone.substring(phone.length() - 11);
    }
}
