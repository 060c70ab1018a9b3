/*
 * Drives SmsServiceImpl directly, as sign-in and sign-up would, with the local provider set to
 * four-character codes and a 300-second timeout before each test. It covers which send types need
 * a known or an unknown phone, how checkSmsCode differs from verifySmsCode, expiry under a clock
 * injected through setClock, sendPhoneCode, and the reconciler's cleanup of expired records. The
 * service bean is shared between tests, so its clock is put back to the system clock after each
 * one. Failures are matched on SmsError's HTTP status and detail message code.
 */
package run.halo.app.sms.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;

import run.halo.app.AppTestSupport;
import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.extension.SmsCodeRecord;
import run.halo.app.sms.service.SmsService.SmsCodePurpose;

/**
 * The SMS service as the host's sign-in and sign-up would call it, and the record reconciler.
 */
class SmsServiceImplTest extends AppTestSupport {

    /**
     * The concrete implementation is injected because setClock is used on it.
     */
    @Autowired
    SmsServiceImpl smsService;

    @BeforeEach
    void localProvider() {
        putConfig("notifier-sender-config", "default-sms-notifier",
            "{\"enable\":true,\"provider\":\"local\",\"codeLength\":4,\"timeout\":300}");
    }

    @AfterEach
    void systemClock() {
        // setClock changes the shared bean, so a fixed clock left by the expiry test would make
        // codes in later tests look expired.
        smsService.setClock(Clock.systemDefaultZone());
    }

    private static SmsSendRequest request(String phone, SmsSendRequest.SendType type) {
        var request = new SmsSendRequest();
        request.setPhoneNum(phone);
        request.setSendType(type);
        return request;
    }

    /**
     * Blocking on an empty Mono gives null, so this returns null when no record exists, as the
     * sendPhoneCode test relies on.
     */
    private SmsCodeRecord record(String phone) {
        return client.fetch(SmsCodeRecord.class, SmsCodeRecord.reservationName(phone)).block();
    }

    /**
     * Creates a user with only a name and a phone, enough for a login send to find the number as
     * taken.
     */
    private void userWithPhone(String name, String phone) {
        var user = new User();
        var metadata = new Metadata();
        metadata.setName(name);
        user.setMetadata(metadata);
        user.getSpec().setPhone(phone);
        client.create(user).block();
    }

    /**
     * Returns an assertion for verifyErrorSatisfies that checks the error type, its HTTP status
     * and its detail message code together.
     */
    private static Consumer<Throwable> smsError(HttpStatus status, String detailCode) {
        return error -> {
            assertThat(error).isInstanceOf(SmsError.class);
            assertThat(((SmsError) error).getStatusCode()).isEqualTo(status);
            assertThat(((SmsError) error).getDetailMessageCode()).isEqualTo(detailCode);
        };
    }

    /**
     * Detail code for a code that does not match, or that was stored for a different purpose.
     */
    private static final String CODE_ERROR =
        "problemDetail.run.halo.app.sms.security.exception.SmsCodeErrorException";

    @Test
    void sendsLoginCodesToKnownPhonesAndSignUpCodesToNewOnes() {
        // A login code can only be sent to a phone some user already has.
        userWithPhone("sms-login-user", "13600000001");
        StepVerifier.create(smsService.sendSmsMessage(
            request("13600000001", SmsSendRequest.SendType.login))).verifyComplete();
        // SendType.login is stored as the LOGIN purpose in the record's annotations.
        assertThat(record("13600000001").getMetadata().getAnnotations())
            .containsEntry("sms.halo.run/code-purpose", "LOGIN");
        assertThat(record("13600000001").getSpec().getCode()).hasSize(4);

        // Login to an unknown phone fails with 401, while sign-up to a known phone (next) fails
        // with 400.
        StepVerifier.create(smsService.sendSmsMessage(
                request("13600000009", SmsSendRequest.SendType.login)))
            .verifyErrorSatisfies(
                smsError(HttpStatus.UNAUTHORIZED, "problemDetail.sms.phone.not.exists"));
        StepVerifier.create(smsService.sendSmsMessage(
                request("13600000001", SmsSendRequest.SendType.sign)))
            .verifyErrorSatisfies(
                smsError(HttpStatus.BAD_REQUEST, "problemDetail.sms.phone.has.exists"));

        // Sign-up to a phone no user has succeeds and is stored with the SIGN_UP purpose.
        StepVerifier.create(smsService.sendSmsMessage(
            request("13600000002", SmsSendRequest.SendType.sign))).verifyComplete();
        assertThat(record("13600000002").getMetadata().getAnnotations())
            .containsEntry("sms.halo.run/code-purpose", "SIGN_UP");
    }

    @Test
    void checksWithoutConsumingAndVerifiesOnceForItsPurpose() {
        StepVerifier.create(smsService.sendSmsMessage(
            request("13600000003", SmsSendRequest.SendType.sign))).verifyComplete();
        var code = record("13600000003").getSpec().getCode();

        // The +86 form of the number names the same record.
        StepVerifier.create(smsService.checkSmsCode("+8613600000003", code,
            SmsCodePurpose.SIGN_UP)).verifyComplete();
        // Asking for the wrong purpose reports a wrong code rather than a missing one, even though
        // the code itself matches.
        StepVerifier.create(smsService.checkSmsCode("13600000003", code,
            SmsCodePurpose.LOGIN)).verifyErrorSatisfies(smsError(HttpStatus.BAD_REQUEST,
            CODE_ERROR));
        // The earlier check did not consume the code, so verify still succeeds here; this verify
        // does consume it, so the repeat below fails.
        StepVerifier.create(smsService.verifySmsCode("13600000003", code,
            SmsCodePurpose.SIGN_UP)).verifyComplete();
        StepVerifier.create(smsService.verifySmsCode("13600000003", code,
            SmsCodePurpose.SIGN_UP)).verifyErrorSatisfies(smsError(HttpStatus.BAD_REQUEST,
            CODE_ERROR));
        // A phone that was never sent a code reports not-found, which is a different detail code
        // from a wrong code.
        StepVerifier.create(smsService.checkSmsCode("13600000004", "1234",
            SmsCodePurpose.SIGN_UP)).verifyErrorSatisfies(smsError(HttpStatus.BAD_REQUEST,
            "problemDetail.run.halo.app.sms.security.exception.SmsCodeNotFoundException"));
    }

    @Test
    void expiredCodeIsInvalidAndFreesThePhone() {
        StepVerifier.create(smsService.sendSmsMessage(
            request("13600000005", SmsSendRequest.SendType.sign))).verifyComplete();
        var code = record("13600000005").getSpec().getCode();
        // The clock is fixed at the current time plus 300 seconds, the configured timeout. The
        // record was created slightly earlier, at some t, so the clock reads at least t + 300 and
        // the code counts as expired.
        smsService.setClock(Clock.fixed(Instant.now().plusSeconds(300), ZoneOffset.UTC));
        StepVerifier.create(smsService.checkSmsCode("13600000005", code,
            SmsCodePurpose.SIGN_UP)).verifyErrorSatisfies(smsError(HttpStatus.BAD_REQUEST,
            "problemDetail.run.halo.app.sms.security.exception.SmsCodeInvalidException"));
        // After expiry the phone accepts a new sign-up send, which stores a different code.
        StepVerifier.create(smsService.sendSmsMessage(
            request("13600000005", SmsSendRequest.SendType.sign))).verifyComplete();
        assertThat(record("13600000005").getSpec().getCode()).isNotEqualTo(code);
    }

    @Test
    void sendsPhoneCodeWithItsExpiryAndNoRecord() {
        // Captured before the call so that expiresAt can be bounded by before + 300 s and after +
        // 300 s.
        var before = Instant.now();
        StepVerifier.create(smsService.sendPhoneCode("13600000006"))
            .assertNext(sent -> {
                assertThat(sent.getCode()).hasSize(4);
                assertThat(sent.getExpiresAt()).isBetween(before.plusSeconds(300),
                    Instant.now().plusSeconds(300));
            })
            .verifyComplete();
        // sendPhoneCode returns the code and its expiry but stores no record for the phone.
        assertThat(record("13600000006")).isNull();
    }

    @Test
    void reconcilerClearsExpiredReservationsAndRemovesOtherExpiredRecords() {
        // Named by the reservation scheme and created 600 s ago with a 300 s duration, so it
        // expired 300 s ago.
        var reservation = expiredRecord("sms-13600000007", "13600000007");
        reservation.getMetadata().setAnnotations(Map.of("sms.halo.run/code-purpose", "LOGIN"));
        client.create(reservation).block();
        // An expired record whose name does not follow the "sms-" plus phone scheme.
        client.create(expiredRecord("legacy-code-record", "13600000008")).block();

        // The reconciler runs asynchronously, so the assertions are retried for up to ten seconds.
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> {
            var cleared = client.fetch(SmsCodeRecord.class, "sms-13600000007").block();
            // The reservation is kept but emptied, with code null, duration 0 and no annotations,
            // while the other record is deleted.
            assertThat(cleared.getSpec().getCode()).isNull();
            assertThat(cleared.getSpec().getDuration()).isZero();
            assertThat(cleared.getMetadata().getAnnotations()).isEmpty();
            assertThat(client.fetch(SmsCodeRecord.class, "legacy-code-record")
                .hasElement().block()).isFalse();
        });
    }

    /**
     * Builds a record created 600 seconds ago with a 300-second duration, so it is already expired
     * when it is stored.
     */
    private static SmsCodeRecord expiredRecord(String name, String phone) {
        var record = new SmsCodeRecord();
        var metadata = new Metadata();
        metadata.setName(name);
        record.setMetadata(metadata);
        var spec = new SmsCodeRecord.CodeRecordSpec();
        spec.setPhone(phone);
        spec.setCode("9999");
        spec.setCreateInstant(Instant.now().minusSeconds(600));
        spec.setDuration(300);
        record.setSpec(spec);
        return record;
    }
}
