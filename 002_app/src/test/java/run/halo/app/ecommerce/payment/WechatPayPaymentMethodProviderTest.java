/*
 * Tests the WeChat Pay payment provider against the local WeChat Pay server under
 * /_outside/wechatpay. Before each test, the provider bean's apiBaseUrl is pointed at that server.
 * The tests cover the settings form and its validation, platform detection, native, JSAPI and H5
 * payment initiation, re-entry, reconciliation and closing. Payment notifications are built in the
 * test: the transaction is encrypted with the API v3 key, and the body is signed with an RSA key
 * generated here.
 */
package run.halo.app.ecommerce.payment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.ErrorResponseException;

import reactor.core.publisher.Mono;

import run.halo.app.AppTestSupport;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.security.authentication.mp.MiniProgramAuthentication;
import run.halo.app.security.authentication.mp.MiniProgramProvider;

/**
 * The WeChat Pay provider against the local WeChat Pay server stand-in; the payment notification
 * is made here, signed with a platform key of the test's own.
 */
class WechatPayPaymentMethodProviderTest extends AppTestSupport {

    /**
     * The 32 ASCII characters give a 32-byte key, the AES-256 key size that AEAD_AES_256_GCM needs
     * for the notification resource.
     */
    static final String API_V3_KEY = "0123456789abcdef0123456789abcdef";

    static final String PC = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0";

    static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) Mobile";

    /**
     * One 2048-bit merchant key pair is generated per class and sent as the merchant's private key
     * in every method built here.
     */
    static final KeyPair merchantKey = rsaKey();

    @Autowired
    List<PaymentMethodProvider> providers;

    PaymentMethodProvider wechatPay;

    @BeforeEach
    void pointAtTheStandIn() {
        // The provider is picked from all registered providers by its PaymentProvider value, so
        // the test uses the same bean the application uses.
        wechatPay = providers.stream()
            .filter(provider -> provider.getProvider() == PaymentProvider.WECHAT_PAY)
            .findFirst().orElseThrow();
        // The field is overwritten on the shared bean, so every request it makes during these
        // tests goes to the local server.
        ReflectionTestUtils.setField(wechatPay, "apiBaseUrl",
            baseUrl() + "/_outside/wechatpay");
    }

    static KeyPair rsaKey() {
        try {
            var generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * MIME Base64 breaks the encoded key into lines of at most 76 characters, as PEM expects
     * between the header and footer lines.
     */
    static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
            + "\n-----END " + type + "-----\n";
    }

    /**
     * Builds an unsaved WeChat Pay method with the given merchant id and platform key settings,
     * plus fixed app, key, serial and API v3 settings.
     */
    static PaymentMethod method(String merchantId, String platformKey, String platformKeyId) {
        // A HashMap is used because the platform key settings may be null, which Map.of would
        // reject.
        var settings = new HashMap<String, Object>();
        settings.put("appId", "wx-test-app");
        settings.put("merchantId", merchantId);
        settings.put("merchantPrivateKey",
            pem("PRIVATE KEY", merchantKey.getPrivate().getEncoded()));
        settings.put("merchantSerialNumber", "5157F09EFDC096DE15EBE81A47057A72");
        settings.put("apiV3Key", API_V3_KEY);
        settings.put("platformPublicKey", platformKey);
        settings.put("platformPublicKeyId", platformKeyId);
        var config = new PaymentMethodConfig();
        config.setSettings(settings);
        var method = new PaymentMethod();
        method.setProvider(PaymentProvider.WECHAT_PAY);
        method.setConfig(config);
        return method;
    }

    /**
     * A payment method whose platform key is the stand-in server's.
     */
    PaymentMethod standInMethod() {
        // Reads the local server's public key and key id, so the provider can check the server's
        // signed answers.
        var key = http("user").get().uri("/_outside/wechatpay/platform-public-key")
            .exchange().expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody();
        return method("1900000001", (String) key.get("publicKey"),
            (String) key.get("publicKeyId"));
    }

    static Order order(String code) {
        var order = new Order();
        order.setOrderCode(code);
        return order;
    }

    static PaymentSession session(String amount) {
        var session = new PaymentSession();
        session.setAmount(new BigDecimal(amount));
        session.setStatus(PaymentSessionStatus.PENDING);
        return session;
    }

    PaymentInitiateContext initiate(PaymentMethod method, String orderCode, String amount,
        PaymentResponseType type) throws Exception {
        // The amount string sets both the session amount and the payable amount. The notify URL
        // points at this server, and the return URL ends with the order code so the H5 test can
        // find it in the redirect.
        return new PaymentInitiateContext(method, order(orderCode), session(amount),
            new BigDecimal(amount), "Test order", baseUrl() + "/notify",
            "https://shop.example/return?order=" + orderCode, URI.create(baseUrl()).toURL(),
            type);
    }

    static MockServerWebExchange exchange(MockServerHttpRequest.BaseBuilder<?> request) {
        return MockServerWebExchange.from(request.build());
    }

    /**
     * Works only for errors that are ErrorResponseException; any other error type fails the cast
     * and so fails the assertion.
     */
    static String detailCode(Throwable error) {
        return ((ErrorResponseException) error).getDetailMessageCode();
    }

    @Test
    void describesValidatesAndTellsSupportedClients() {
        // The schema fields come in this exact order, with the two platform key fields last.
        assertThat(wechatPay.getConfigFormSchema()).extracting(field -> field.get("name"))
            .containsExactly("appId", "merchantId", "merchantPrivateKey", "merchantSerialNumber",
                "apiV3Key", "platformPublicKey", "platformPublicKeyId");
        var partial = new PaymentMethodConfig();
        partial.setSettings(Map.of("appId", "wx-test-app"));
        // With only appId set, four fields are reported as missing; the platform key fields are
        // not among them.
        assertThat(wechatPay.validateSettings(partial).getFieldErrors())
            .extracting(error -> error.getField())
            .containsExactlyInAnyOrder("merchantId", "merchantPrivateKey", "merchantSerialNumber",
                "apiV3Key");
        // A method with no platform key or key id still validates, so those two settings are
        // optional.
        assertThat(wechatPay.validateSettings(method("1", null, null).getConfig()).hasErrors())
            .isFalse();

        // A desktop browser is supported.
        var pc = exchange(MockServerHttpRequest.get("/").header(HttpHeaders.USER_AGENT, PC));
        assertThat(wechatPay.platformSupported(pc).block()).isTrue();
        // The referer of a mini-program page is not enough alone: support also needs a WEIXIN
        // mini-program authentication as the principal, as the next two checks show.
        var miniProgram = MockServerHttpRequest.get("/")
            .header(HttpHeaders.REFERER, "https://servicewechat.com/wx-test-app/1/page-frame.html");
        var jwt = Jwt.withTokenValue("token").header("alg", "none").claim("openid", "o-1").build();
        var weixin = exchange(miniProgram).mutate().principal(Mono.just(
            new MiniProgramAuthentication(jwt, List.of(), "user", MiniProgramProvider.WEIXIN)))
            .build();
        assertThat(wechatPay.platformSupported(weixin).block()).isTrue();
        assertThat(wechatPay.platformSupported(exchange(miniProgram)).block()).isFalse();
    }

    @Test
    void initiatesNativeJsapiAndH5Payments() throws Exception {
        var method = standInMethod();
        var pc = exchange(MockServerHttpRequest.post("/").header(HttpHeaders.USER_AGENT, PC));

        // From a desktop browser, a QR code request returns a native payment code URL.
        var nativePay = wechatPay.initiatePayment(
            initiate(method, "N" + System.nanoTime(), "12.34", PaymentResponseType.QRCODE_URL),
            pc).block();
        assertThat(nativePay.responseType()).isEqualTo(PaymentResponseType.QRCODE_URL);
        assertThat(nativePay.payload().wechatPay().nativePay().codeUrl())
            .startsWith("weixin://wxpay/bizpayurl?pr=");

        var jwt = Jwt.withTokenValue("token").header("alg", "none").claim("openid", "o-1").build();
        // The openid claim of the JWT in the reactive security context is what the JSAPI prepay
        // needs. The result carries a prepay_id package and an RSA paySign.
        var jsapi = wechatPay.initiatePayment(
                initiate(method, "J" + System.nanoTime(), "1.00", PaymentResponseType.MINI_PROGRAM),
                pc)
            .contextWrite(ReactiveSecurityContextHolder.withAuthentication(
                new JwtAuthenticationToken(jwt)))
            .block();
        var jsapiPayload = jsapi.payload().wechatPay().jsapi();
        assertThat(jsapiPayload.packageValue()).startsWith("prepay_id=wx");
        assertThat(jsapiPayload.signType()).isEqualTo("RSA");
        assertThat(jsapiPayload.paySign()).isNotBlank();
        // The same request without an authentication in the context fails, because no openid is
        // found.
        assertThatThrownBy(() -> wechatPay.initiatePayment(
                initiate(method, "J" + System.nanoTime(), "1.00", PaymentResponseType.MINI_PROGRAM),
                pc).block())
            .isInstanceOf(BadRequestException.class)
            .hasMessageContaining("WeChat mini program payment requires openid.");

        // A phone browser outside WeChat pays on the H5 page, and comes back to the return URL.
        var phone = MockServerHttpRequest.post("/").header(HttpHeaders.USER_AGENT, IPHONE);
        var h5Code = "H" + System.nanoTime();
        // A phone user agent turns a QR code request into an H5 redirect. The client address is
        // taken from X-Forwarded-For, and the return URL is appended percent-encoded as
        // redirect_url.
        var h5 = wechatPay.initiatePayment(
            initiate(method, h5Code, "2.00", PaymentResponseType.QRCODE_URL),
            exchange(phone.header("X-Forwarded-For", "203.0.113.9"))).block();
        assertThat(h5.responseType()).isEqualTo(PaymentResponseType.REDIRECT_URL);
        assertThat(h5.payload().wechatPay().h5().h5Url())
            .contains("/_outside/wechatpay/h5pay?prepay_id=wx")
            .endsWith("&redirect_url=https%3A%2F%2Fshop.example%2Freturn%3Forder%3D" + h5Code);

        // Without X-Forwarded-For, the H5 path fails with missingClientIp.
        assertThatThrownBy(() -> wechatPay.initiatePayment(
                initiate(method, "H" + System.nanoTime(), "2.00", PaymentResponseType.QRCODE_URL),
                exchange(MockServerHttpRequest.post("/").header(HttpHeaders.USER_AGENT, IPHONE)))
            .block())
            .satisfies(error -> assertThat(detailCode(error))
                .isEqualTo("problemDetail.ecommerce.wechatpay.missingClientIp"));
        // A redirect request from a desktop browser is not offered, and fails with
        // unsupportedResponseType.
        assertThatThrownBy(() -> wechatPay.initiatePayment(
                initiate(method, "P" + System.nanoTime(), "2.00", PaymentResponseType.REDIRECT_URL),
                pc).block())
            .satisfies(error -> assertThat(detailCode(error))
                .isEqualTo("problemDetail.ecommerce.wechatpay.unsupportedResponseType"));
    }

    @Test
    void reentryReconcileAndClose() throws Exception {
        var method = standInMethod();
        var pc = exchange(MockServerHttpRequest.post("/").header(HttpHeaders.USER_AGENT, PC));
        // The same order code is used for every step below, so re-entry, query and close all refer
        // to one payment.
        var code = "R" + System.nanoTime();
        wechatPay.initiatePayment(initiate(method, code, "3.00", PaymentResponseType.QRCODE_URL),
            pc).block();

        // The same order with another amount is an unfinished payment of the first request.
        assertThatThrownBy(() -> wechatPay.initiatePayment(
                initiate(method, code, "4.00", PaymentResponseType.QRCODE_URL), pc).block())
            .isInstanceOfSatisfying(BadRequestException.class, error -> {
                assertThat(error.getDetailMessageCode())
                    .isEqualTo("problemDetail.ecommerce.wechatpay.reentryMismatch");
                assertThat(error.getBody().getProperties())
                    .containsEntry("code", "WECHAT_PAY_REENTRY");
            });

        var session = session("3.00");
        // The server reports NOTPAY for this unpaid order, so the session stays PENDING. The raw
        // answer is kept as the notification payload.
        wechatPay.reconcilePayment(new PaymentQueryContext(order(code), method, session)).block();
        assertThat(session.getStatus()).isEqualTo(PaymentSessionStatus.PENDING);
        assertThat(session.getGatewayNotifyPayload()).contains("NOTPAY");

        // Closing produces no value; the Mono completes empty.
        assertThat(wechatPay.closePayment(session, method).hasElement().block()).isFalse();
    }

    @Test
    void callbackChecksSignatureOrderAndAmount() throws Exception {
        var platformKey = rsaKey();
        // The key id must equal the Wechatpay-Serial header sent by notification, so the provider
        // picks this platform key.
        var method = method("1900000099", pem("PUBLIC KEY", platformKey.getPublic().getEncoded()),
            "PUB_KEY_ID_TEST");
        var code = "C" + System.nanoTime();

        var paid = session("12.34");
        // The notification total is in cents: 1234 matches the session amount 12.34. The session
        // becomes SUCCESS with the transaction id and a payment time.
        var answer = wechatPay.handleCallback(new PaymentCallbackContext(order(code), method, paid),
            notification(platformKey, code, 1234, false)).block();
        assertThat(answer.statusCode()).isEqualTo(HttpStatus.OK);
        assertThat(paid.getStatus()).isEqualTo(PaymentSessionStatus.SUCCESS);
        assertThat(paid.getGatewayTradeNo()).isEqualTo("4200000000000000001");
        assertThat(paid.getPaidAt()).isNotNull();

        var other = session("12.35");
        // The same notification against a session of 12.35 fails on the amount.
        assertThatThrownBy(() -> wechatPay.handleCallback(
                new PaymentCallbackContext(order(code), method, other),
                notification(platformKey, code, 1234, false)).block())
            .satisfies(error -> assertThat(detailCode(error))
                .isEqualTo("problemDetail.ecommerce.wechatpay.amountMismatch"));
        // Here the total, 1235, matches the session, so only the order code differs, and the order
        // check is what fails.
        assertThatThrownBy(() -> wechatPay.handleCallback(
                new PaymentCallbackContext(order("another"), method, other),
                notification(platformKey, code, 1235, false)).block())
            .satisfies(error -> assertThat(detailCode(error))
                .isEqualTo("problemDetail.ecommerce.wechatpay.orderCodeMismatch"));
        // With a signature that does not match the body, the error is not an
        // ErrorResponseException, unlike the amount and order failures.
        assertThatThrownBy(() -> wechatPay.handleCallback(
                new PaymentCallbackContext(order(code), method, other),
                notification(platformKey, code, 1235, true)).block())
            .isNotInstanceOf(ErrorResponseException.class);
        // No failed callback changes the session, so it is still PENDING.
        assertThat(other.getStatus()).isEqualTo(PaymentSessionStatus.PENDING);
    }

    /**
     * A TRANSACTION.SUCCESS notification: the transaction encrypted with the API v3 key, the body
     * signed with the platform key (or its signature spoiled).
     */
    static MockServerWebExchange notification(KeyPair platformKey, String orderCode, int total,
        boolean badSignature) throws Exception {
        // The transaction's appid, mchid and out_trade_no match the app, the merchant id of the
        // method used in the callback test and the order code; the total is placed in both amount
        // fields.
        var transaction = """
            {"appid":"wx-test-app","mchid":"1900000099","out_trade_no":"%s",
             "transaction_id":"4200000000000000001","trade_type":"NATIVE",
             "trade_state":"SUCCESS","trade_state_desc":"ok",
             "success_time":"2030-01-01T08:00:00+08:00","payer":{"openid":"o-1"},
             "amount":{"total":%d,"payer_total":%d,"currency":"CNY","payer_currency":"CNY"}}"""
            .formatted(orderCode, total, total);
        var resourceNonce = "a1b2c3d4e5f6";
        // The transaction is encrypted with AES-GCM under the API v3 key, matching the algorithm
        // named in the resource.
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 12-character nonce gives a 12-byte GCM IV, and the tag is 128 bits long.
        cipher.init(Cipher.ENCRYPT_MODE,
            new SecretKeySpec(API_V3_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
            new GCMParameterSpec(128, resourceNonce.getBytes(StandardCharsets.UTF_8)));
        // The associated data must equal the resource's associated_data field, or decryption on
        // the provider side fails the tag check.
        cipher.updateAAD("transaction".getBytes(StandardCharsets.UTF_8));
        var ciphertext = Base64.getEncoder()
            .encodeToString(cipher.doFinal(transaction.getBytes(StandardCharsets.UTF_8)));
        // The encrypted transaction and its nonce are placed in the resource of a
        // TRANSACTION.SUCCESS event.
        var body = """
            {"id":"EV-1","create_time":"2030-01-01T08:00:00+08:00","resource_type":"encrypt-resource",
             "event_type":"TRANSACTION.SUCCESS","summary":"ok","resource":{
             "original_type":"transaction","algorithm":"AEAD_AES_256_GCM","ciphertext":"%s",
             "associated_data":"transaction","nonce":"%s"}}""".formatted(ciphertext, resourceNonce);
        // The real current time in epoch seconds is used, not the fixed instant of other tests. It
        // is both the header value and the first signed line.
        var timestamp = String.valueOf(Instant.now().getEpochSecond());
        var nonce = "n" + System.nanoTime();
        var signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(platformKey.getPrivate());
        // The signed text is timestamp, nonce and body, each followed by a newline. For a bad
        // signature, a space is added to the signed body only, so the signature no longer matches
        // the body actually sent.
        signature.update((timestamp + "\n" + nonce + "\n" + (badSignature ? body + " " : body)
            + "\n").getBytes(StandardCharsets.UTF_8));
        // The headers carry the signature, timestamp, nonce, platform key id and signature type.
        return MockServerWebExchange.from(MockServerHttpRequest.post("/notify")
            .contentType(MediaType.APPLICATION_JSON)
            .header("Wechatpay-Signature", Base64.getEncoder().encodeToString(signature.sign()))
            .header("Wechatpay-Timestamp", timestamp)
            .header("Wechatpay-Nonce", nonce)
            .header("Wechatpay-Serial", "PUB_KEY_ID_TEST")
            .header("Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048")
            .body(body));
    }
}
