/*
 * Declares the SMS operations: verifying provider settings, sending arbitrary messages, and
 * sending a phone code whose SentResult carries the code and its expiry. Codes are then checked or
 * verified against a phone number and one of three SmsCodePurpose values.
 */
package run.halo.app.sms.service;

import java.time.Instant;

import lombok.Data;

import reactor.core.publisher.Mono;

import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.properties.SmsProperties;

public interface SmsService {
    Mono<Void> verifySmsProvider(SmsProperties smsProperties);

    Mono<Void> sendSmsMessage(SmsSendRequest request);

    Mono<SentResult> sendPhoneCode(String phone);

    /**
     * @param request sms request
     */
    @Deprecated
    Mono<Void> sendSmsMessageByUpdateUserInfo(SmsSendRequest request);

    Mono<Void> checkSmsCode(String phone, String code, SmsCodePurpose purpose);

    Mono<Void> verifySmsCode(String phone, String code, SmsCodePurpose purpose);

    enum SmsCodePurpose {
        LOGIN,
        SIGN_UP,
        PHONE_UPDATE
    }

    @Data
    class SentResult {
        private String code;

        private Instant expiresAt;
    }
}
