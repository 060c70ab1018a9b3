/*
 * Drives the plugin's anonymous routes over HTTP, both as a visitor who is not signed in and as
 * the WeChat MP server. It covers the connect signature check, issuing scan codes and verifying
 * them through MP replies, keyword and default replies, encrypted messages, and answer checks
 * against post annotations or a Secret. The helpers build WeChat-style XML, sign parameters with
 * the sorted SHA-1 scheme, and AES-encrypt bodies. They use TOKEN and AES_KEY, which must match
 * the MP settings the server checks against.
 */
package run.halo.post.resrict.read.starter;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.StatusAssertions;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.extension.Secret;
import run.halo.post.resrict.read.starter.constant.ScanStatus;
import run.halo.post.resrict.read.starter.extension.AnswerRecord;
import run.halo.post.resrict.read.starter.extension.ScanCodeRecord;

class AnonymousReadingTest extends StarterTestSupport {

    /**
     * Signing token; every helper signature hashes it together with the other values.
     */
    static final String TOKEN = "mp-token";
    /**
     * Base64 text of the AES key without its trailing padding character; crypt appends "=" before
     * decoding it.
     */
    static final String AES_KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";

    @Test
    void checksTheMpServerAddressSignature() {
        // The signature covers only the token, timestamp and nonce, so the second request, which
        // changes just the timestamp, must fail the check.
        var signature = sha1(TOKEN, "1700000000", "nonce1");
        as(null).get().uri(ANONYMOUS + "/wechat/mp/connect?signature=" + signature
                + "&timestamp=1700000000&nonce=nonce1&echostr=echo-me").exchange()
            .expectStatus().isOk().expectBody(String.class).isEqualTo("echo-me");
        as(null).get().uri(ANONYMOUS + "/wechat/mp/connect?signature=" + signature
                + "&timestamp=1700000001&nonce=nonce1&echostr=echo-me").exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void scanCodeIsAnsweredByTheMpAndVerified() {
        // Asking for the scan setting issues an HttpOnly session cookie, and the reply carries the
        // MP's QR image, its name and a four-digit code.
        var issued = as(null).get().uri(ANONYMOUS + "/wechat/mp/setting?objMetadataName=p1&kind=Post")
            .exchange().expectStatus().isOk()
            .expectCookie().httpOnly("SCANCODE_SESSION_KEY", true)
            .returnResult(Map.class);
        // The cookie value also names the ScanCodeRecord, as the fetch below shows.
        var session = issued.getResponseCookies().getFirst("SCANCODE_SESSION_KEY").getValue();
        var result = issued.getResponseBody().blockFirst();
        assertThat(result).containsEntry("qrImg", "/upload/mp-qr.png").containsEntry("name", "The MP");
        var code = (String) result.get("code");
        assertThat(code).matches("\\d{4}");
        // The same session keeps its code.
        as(null).get().uri(ANONYMOUS + "/wechat/mp/setting?objMetadataName=p1&kind=Post")
            .cookie("SCANCODE_SESSION_KEY", session).exchange()
            .expectBody().jsonPath("$.code").isEqualTo(code);

        // Sending the page code as a reader makes the MP reply swap sender and receiver and return
        // the record's respond code.
        var reply = message(code, null);
        assertThat(tag(reply, "ToUserName")).isEqualTo("reader-openid");
        assertThat(tag(reply, "FromUserName")).isEqualTo("gh_mp");
        var respondCode = tag(reply, "Content");
        assertThat(respondCode).isEqualTo(
            client.fetch(ScanCodeRecord.class, session).block().getSpec().getRespondCode());

        // A plain message whose signature does not match is refused.
        post(xml(code), "&timestamp=2&nonce=n").expectStatus().isBadRequest();
        // Verification needs both the session cookie and the respond code: a wrong code is
        // refused, and so is the right code without the cookie; only the pair succeeds, and it
        // marks the record completed.
        verify(session, "no-such-code").isBadRequest();
        verify(null, respondCode).isBadRequest();
        verify(session, respondCode).isOk();
        assertThat(client.fetch(ScanCodeRecord.class, session).block().getSpec().getStatus())
            .isEqualTo(ScanStatus.completed);
    }

    @Test
    void otherMessagesGetTheKeywordOrDefaultReplyAndNothingWhenTurnedOff() {
        // The keyword reply matches despite different case and surrounding words, and unmatched
        // text falls back to the default reply.
        assertThat(tag(message("well HELLO there", null), "Content")).isEqualTo("Hi there");
        assertThat(tag(message("what now", null), "Content")).isEqualTo("Send the code on the page");
        // Turning QR off in the basic config makes both the setting route and MP message handling
        // refuse.
        basic(config -> config.setAllowQR(false));
        as(null).get().uri(ANONYMOUS + "/wechat/mp/setting?objMetadataName=p1&kind=Post")
            .exchange().expectStatus().isBadRequest();
        post(xml("hello"), "").expectStatus().isBadRequest();
    }

    @Test
    void encryptedMessagesAreAnsweredEncrypted() {
        // Any issued code will do here, since only the encryption of its reply is checked.
        var code = (String) as(null).get().uri(ANONYMOUS + "/wechat/mp/setting?kind=Post&objMetadataName=p2")
            .exchange().returnResult(Map.class).getResponseBody().blockFirst().get("code");
        // Passing a timestamp makes message encrypt the body and add msg_signature.
        var reply = message(code, "1700000000");
        var encrypt = tag(reply, "Encrypt");
        // The reply's signature must be the sorted SHA-1 of the token, the reply's own timestamp
        // and nonce, and its Encrypt text.
        assertThat(tag(reply, "MsgSignature"))
            .isEqualTo(sha1(TOKEN, tag(reply, "TimeStamp"), tag(reply, "Nonce"), encrypt));
        var plain = crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encrypt));
        // Decrypted layout: 16 leading bytes, a four-byte big-endian length, the inner XML, then
        // the app id; ByteBuffer reads big-endian by default.
        var length = ByteBuffer.wrap(plain, 16, 4).getInt();
        var inner = new String(plain, 20, length, StandardCharsets.UTF_8);
        assertThat(new String(plain, 20 + length, "wx-mp-app".length(), StandardCharsets.UTF_8))
            .isEqualTo("wx-mp-app");
        assertThat(tag(inner, "Content")).matches("\\d{4}");
        assertThat(tag(inner, "ToUserName")).isEqualTo("reader-openid");
        // A message whose signature does not match is refused.
        post(encrypted(xml(code)), "&msg_signature=bad&timestamp=1&nonce=n").expectStatus()
            .isBadRequest();
    }

    @Test
    void answersAreCheckedAgainstTheAnnotationOrTheSecret() {
        // Sets up three objects: a post holding its answer in annotations, a page whose
        // answerSecretName points at a Secret, and a pay-restricted post that also carries an
        // answerVal.
        post("answer-post", Map.of("restrict_type", "answer", "answerVal", "forty-two"));
        var secret = new Secret();
        secret.setMetadata(metadata("page-answer", Map.of()));
        secret.setStringData(Map.of("answerVal", "from-secret"));
        client.create(secret).block();
        // When answerSecretName is set, the Secret's answerVal wins, and the annotation value is
        // refused below.
        singlePage("answer-page", Map.of("restrict_type", "answer", "answerVal", "ignored",
            "answerSecretName", "page-answer"));
        post("pay-only", Map.of("restrict_type", "pay", "amount", "1", "answerVal", "x"));

        // A right answer sets ANSWER_SESSION_KEY, and exactly one AnswerRecord links that session
        // to the post.
        var result = answer("Post", "answer-post", "forty-two").expectStatus().isOk()
            .expectCookie().exists("ANSWER_SESSION_KEY").returnResult(String.class);
        var session = result.getResponseCookies().getFirst("ANSWER_SESSION_KEY").getValue();
        assertThat(client.list(AnswerRecord.class,
            r -> session.equals(r.getSpec().getSessionId()), null).collectList().block())
            .singleElement().satisfies(r -> assertThat(r.getSpec().getObjId()).isEqualTo("answer-post"));

        answer("SinglePage", "answer-page", "from-secret").expectStatus().isOk();
        answer("SinglePage", "answer-page", "ignored").expectStatus().isBadRequest();
        answer("Post", "answer-post", "wrong").expectStatus().isBadRequest();
        // Also refused: an answer on a pay-restricted post, a missing post, and a kind other than
        // Post or SinglePage.
        answer("Post", "pay-only", "x").expectStatus().isBadRequest();
        answer("Post", "missing-post", "x").expectStatus().isBadRequest();
        answer("Category", "answer-post", "forty-two").expectStatus().isBadRequest();
    }

    /**
     * Posts one answer check as JSON and leaves the status checks to the caller.
     */
    private WebTestClient.ResponseSpec answer(String kind, String name, String value) {
        return as(null).post().uri(ANONYMOUS + "/answer/-/verify").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("kind", kind, "objMetadataName", name, "answerVal", value)).exchange();
    }

    /**
     * Leaving the session null lets a test check that a code alone is not enough.
     */
    private StatusAssertions verify(String session, String code) {
        var request = as(null).post().uri(ANONYMOUS + "/wechat/mp/verify")
            .contentType(MediaType.APPLICATION_JSON);
        if (session != null) {
            request.cookie("SCANCODE_SESSION_KEY", session);
        }
        return request.bodyValue(Map.of("code", code)).exchange().expectStatus();
    }

    /**
     * Sends a text message as WeChat does, encrypted when a timestamp is given.
     */
    private String message(String text, String timestamp) {
        var body = xml(text);
        // Plain messages use timestamp 1 and nonce n, which match the signature that post always
        // sends.
        var query = "&timestamp=1&nonce=n";
        if (timestamp != null) {
            body = encrypted(body);
            // Encrypted messages add msg_signature over the token, timestamp, nonce and Encrypt
            // text.
            query = "&timestamp=" + timestamp + "&nonce=nonce9&msg_signature="
                + sha1(TOKEN, timestamp, "nonce9", tag(body, "Encrypt"));
        }
        return post(body, query).expectStatus().isOk().expectBody(String.class)
            .returnResult().getResponseBody();
    }

    /**
     * The signature parameter always covers timestamp 1 and nonce n, and callers append their own
     * query, so any other timestamp there breaks it.
     */
    private WebTestClient.ResponseSpec post(String body, String query) {
        return as(null).post()
            .uri(ANONYMOUS + "/wechat/mp/connect?signature=" + sha1(TOKEN, "1", "n") + query)
            .contentType(MediaType.TEXT_XML).bodyValue(body).exchange();
    }

    /**
     * Builds a text message from reader-openid to gh_mp; the content goes unescaped into CDATA.
     */
    private static String xml(String content) {
        return "<xml><ToUserName><![CDATA[gh_mp]]></ToUserName><FromUserName><![CDATA[reader-openid]]>"
            + "</FromUserName><CreateTime>1700000000</CreateTime><MsgType><![CDATA[text]]></MsgType>"
            + "<Content><![CDATA[" + content + "]]></Content><MsgId>1</MsgId></xml>";
    }

    /**
     * The MP message encryption as WeChat documents it.
     */
    private static String encrypted(String xml) {
        var msg = xml.getBytes(StandardCharsets.UTF_8);
        var app = "wx-mp-app".getBytes(StandardCharsets.UTF_8);
        // 20 counts the 16 leading bytes plus the four-byte length.
        int length = 20 + msg.length + app.length;
        // Pads to a multiple of 32 and adds a full 32 bytes when the length is already aligned;
        // for example, length 100 gives 100 % 32 = 4, so pad is 28 and the buffer is 128 bytes.
        int pad = 32 - length % 32;
        // The leading 16 bytes stay zero here, and each padding byte holds the pad count.
        var buffer = ByteBuffer.allocate(length + pad).put(new byte[16]).putInt(msg.length).put(msg).put(app);
        while (buffer.hasRemaining()) {
            buffer.put((byte) pad);
        }
        return "<xml><ToUserName><![CDATA[gh_mp]]></ToUserName><Encrypt><![CDATA["
            + Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, buffer.array()))
            + "]]></Encrypt></xml>";
    }

    @SneakyThrows
    private static byte[] crypt(int mode, byte[] data) {
        // Appending "=" gives the Base64 text a valid length, and the IV is the key's first 16
        // bytes.
        var key = Base64.getDecoder().decode(AES_KEY + "=");
        // NoPadding is used because encrypted adds its own 32-byte block padding.
        var cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        return cipher.doFinal(data);
    }

    @SneakyThrows
    private static String sha1(String... values) {
        // Sorts a copy so the caller's array keeps its order; the digest covers the
        // lexicographically sorted values joined with no separator.
        var sorted = values.clone();
        Arrays.sort(sorted);
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
            .digest(String.join("", sorted).getBytes(StandardCharsets.UTF_8)));
    }

    private static String tag(String xml, String name) {
        // The lazy match takes the first element of that name, with or without CDATA, and DOTALL
        // lets the content span lines.
        var matcher = Pattern.compile("<" + name + ">(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</" + name + ">",
            Pattern.DOTALL).matcher(xml);
        // When the element is absent, the test fails with the tag name and the whole XML in the
        // message.
        assertThat(matcher.find()).as(name + " in " + xml).isTrue();
        return matcher.group(1);
    }
}
