/*
 * Exercises the console SMS endpoints over HTTP as the signed-in user "user", checking both the
 * JSON replies and the extensions those calls leave behind. Before each test the SMS config is
 * switched to the local provider with six-character codes and a 300-second timeout. The tests read
 * each sent code back from the stored SmsCodeRecord for that phone, then feed it to modify-phone.
 * The third test points a tencent provider config at this same test server and checks how
 * sms-verify-connection reports success and a refused send.
 */
package run.halo.app.sms;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import run.halo.app.AppTestSupport;
import run.halo.app.core.extension.User;
import run.halo.app.sms.extension.SmsCodeRecord;

/**
 * The SMS console endpoints, as the signed-in user "user" with the local provider.
 */
class SmsEndpointTest extends AppTestSupport {

    /**
     * Endpoint names are appended directly to this base, which already ends in a slash.
     */
    static final String API = "/apis/api.console.halo.run/v1alpha1/users/-/";

    @BeforeEach
    void localProvider() {
        // Runs before every test, so each one starts from the local provider; the hasSize(6) check
        // below depends on this codeLength of 6.
        putConfig("notifier-sender-config", "default-sms-notifier",
            "{\"enable\":true,\"provider\":\"local\",\"codeLength\":6,\"timeout\":300}");
    }

    /**
     * Fetches by reservationName(phone) and dereferences the spec at once, so the record itself
     * must exist; only its code may be null.
     */
    private String storedCode(String phone) {
        return client.fetch(SmsCodeRecord.class, SmsCodeRecord.reservationName(phone)).block()
            .getSpec().getCode();
    }

    @Test
    void sendsCodeAndChangesPhoneOnce() {
        var phone = "13700000001";
        http("user").post().uri(API + "send-sms-code").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("phoneNum", phone))
            .exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.code").isEqualTo(200)
            .jsonPath("$.message").isEqualTo("The verification code has been sent.");
        // Fetches by the literal name "sms-" plus the phone, which also pins the record's naming
        // scheme.
        var record = client.fetch(SmsCodeRecord.class, "sms-" + phone).block();
        assertThat(record.getMetadata().getAnnotations())
            .containsEntry("sms.halo.run/code-purpose", "PHONE_UPDATE");
        assertThat(record.getMetadata().getLabels()).containsEntry("sms.halo.run/phone", phone);
        var code = record.getSpec().getCode();
        // Six characters, matching codeLength in the config set before the test.
        assertThat(code).hasSize(6);

        // A second send while the code is live is refused.
        http("user").post().uri(API + "send-sms-code").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("phoneNum", phone))
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail")
            .isEqualTo("A code was sent recently; please wait before asking again.");

        // The code is sent with the same phone it was issued for; a successful change must update
        // the user's spec and clear the stored code.
        http("user").post().uri(API + "modify-phone").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("phoneNum", phone, "code", code))
            .exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.message").isEqualTo("The phone number has been changed.");
        assertThat(client.fetch(User.class, "user").block().getSpec().getPhone()).isEqualTo(phone);
        // The record is still there after the change, but its code is null, so the code cannot be
        // used twice.
        assertThat(storedCode(phone)).isNull();

        // The same code, now cleared, is rejected as wrong rather than as expired.
        http("user").post().uri(API + "modify-phone").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("phoneNum", phone, "code", code))
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("The verification code is wrong.");
    }

    @Test
    void refusesPhoneOfAnotherUserAndBadNumbers() {
        // Giving admin the phone first makes the next send hit the in-use check for another user's
        // number.
        var admin = client.fetch(User.class, "admin").block();
        admin.getSpec().setPhone("13700000002");
        client.update(admin).block();
        http("user").post().uri(API + "send-sms-code").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("phoneNum", "13700000002"))
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("The phone number is already in use.");
        // A five-digit number is rejected before any code is sent.
        http("user").post().uri(API + "send-sms-code").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("phoneNum", "12345"))
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("The phone number is not valid.");
    }

    @Test
    void testsProviderSettingsThroughItsServer() {
        // Gives the signed-in user a phone number before the provider settings are tested.
        var user = client.fetch(User.class, "user").block();
        user.getSpec().setPhone("13700000004");
        client.update(user).block();
        // Left without its closing brace so that two request bodies can be finished from it; the
        // endpoint is this test server's own base URL, so no outside service is called.
        var tencent = "{\"enable\":true,\"provider\":\"tencent\",\"accessKeyId\":\"id\","
            + "\"accessKeySecret\":\"key\",\"signName\":\"Demo\",\"templateCode\":\"1001\","
            + "\"endpoint\":\"" + baseUrl() + "\"";
        // With sdkAppId the test send succeeds; the request below omits only that field.
        http("user").post().uri(API + "sms-verify-connection")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(tencent + ",\"sdkAppId\":\"1400000000\"}")
            .exchange().expectStatus().isOk();
        // Without the SMS application id the provider refuses the send.
        http("user").post().uri(API + "sms-verify-connection")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(tencent + "}")
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail")
            .isEqualTo("The SMS provider test failed: MissingParameter");
    }
}
