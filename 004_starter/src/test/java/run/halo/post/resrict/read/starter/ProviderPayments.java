/*
 * Drives the payer's side of payments in tests. submit reads a provider's HTML form, meaning its
 * action and hidden inputs, and posts it back. pay first marks the order paid on WechatPayStandIn
 * or PaymentProviderStandIn, then builds that provider's notify, sends it to the notify URL the
 * order recorded and returns the plugin's reply. WeChat gets an AES-GCM encrypted JSON body with
 * signature headers, alipay an RSA-signed form, and every other provider an MD5-signed GET query.
 * Keys and merchant IDs come from StarterTestSupport, so both files must agree on them.
 */
package run.halo.post.resrict.read.starter;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.util.DigestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.util.HtmlUtils;

import run.halo.launcher.outside.payment.PaymentProviderStandIn;
import run.halo.launcher.outside.wechatpay.WechatPayStandIn;

/**
 * Test code standing in for a payer: it submits a provider's form like a browser, and pays an
 * order at the stand-in, which then has this code send the provider's signed notify.
 */
record ProviderPayments(WebTestClient web, PaymentProviderStandIn standIn,
    WechatPayStandIn wechatPay) {

    /**
     * Only the first action attribute in the page is used; group 1 is the form's target.
     */
    private static final Pattern ACTION = Pattern.compile("action=\"([^\"]+)\"");
    /**
     * Matches hidden inputs only in exactly this attribute order and quoting; the value may be
     * empty, the name may not.
     */
    private static final Pattern INPUT = Pattern.compile(
        "<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">");

    /**
     * Posts the self-submitting form to the provider, as the payer's browser does.
     */
    String submit(String html) {
        var action = ACTION.matcher(html);
        action.find();
        var form = new LinkedMultiValueMap<String, String>();
        var input = INPUT.matcher(html);
        while (input.find()) {
            // Names and values are HTML-unescaped before posting, so an entity such as &amp; goes
            // out as the plain character; add keeps repeated names as separate entries.
            form.add(HtmlUtils.htmlUnescape(input.group(1)), HtmlUtils.htmlUnescape(input.group(2)));
        }
        // Fails the test unless the status is 200; otherwise the response body is returned as a
        // string.
        return web.post().uri(URI.create(HtmlUtils.htmlUnescape(action.group(1))))
            .body(BodyInserters.fromFormData(form))
            .exchange().expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();
    }

    /**
     * Marks the provider's order paid with the given amount (fen) and sends the notify; gives
     * the plugin's answer.
     */
    @SneakyThrows
    String pay(String provider, String outTradeNo, int amount) {
        // WeChat trades are looked up by merchant ID and out trade number and marked SUCCESS
        // before the notify is sent.
        if ("wechat".equals(provider)) {
            var trade = wechatPay.trade(StarterTestSupport.WECHAT_MERCHANT_ID, outTradeNo);
            trade.setState("SUCCESS");
            return wechat(trade, amount, URI.create(trade.getNotifyUrl()));
        }
        // The other providers share one lookup, keyed by provider name and out trade number.
        var order = standIn.order(provider, outTradeNo);
        order.setStatus("SUCCESS");
        var notifyUrl = URI.create(order.getNotifyUrl());
        return switch (provider) {
            case "alipay" -> {
                // TreeMap keeps the keys sorted, so join yields them in ascending key order, which
                // is the string that gets signed. Map.of takes at most ten pairs, so gmt_payment
                // is put separately.
                var params = new TreeMap<String, String>(Map.of("notify_type", "trade_status_sync",
                    "notify_time", now(), "notify_id", UUID.randomUUID().toString(),
                    "app_id", order.getAppId(), "charset", "utf-8", "version", "1.0",
                    "trade_no", order.getTradeNo(), "out_trade_no", outTradeNo,
                    "total_amount", yuan(amount), "trade_status", "TRADE_SUCCESS"));
                params.put("gmt_payment", now());
                // Signed while the map holds neither sign nor sign_type, so neither is part of the
                // signed string; the plugin's setting carries standIn.publicKey() as
                // alipayPublicKey.
                params.put("sign", PaymentProviderStandIn.sign(standIn.privateKey(), join(params)));
                params.put("sign_type", "RSA2");
                var form = new LinkedMultiValueMap<String, String>();
                // The form is sent in sorted key order, with sign and sign_type included.
                params.forEach(form::add);
                yield web.post().uri(notifyUrl).body(BodyInserters.fromFormData(form))
                    .exchange().expectStatus().isOk()
                    .expectBody(String.class).returnResult().getResponseBody();
            }
            // Any provider name other than wechat and alipay lands here; providers() configures
            // easypay for it.
            default -> {
                var params = new TreeMap<>(Map.of("pid", order.getMerchantId(),
                    "trade_no", order.getTradeNo(), "out_trade_no", outTradeNo,
                    "type", order.getPayType(), "name", order.getDescription(),
                    "money", yuan(amount), "trade_status", "TRADE_SUCCESS"));
                // MD5 hex of the sorted string with EASYPAY_KEY appended directly, as in
                // "...&type=...&money=0.05" followed by the key; sign_type is added afterwards, so
                // it stays unsigned.
                params.put("sign", DigestUtils.md5DigestAsHex((join(params)
                    + StarterTestSupport.EASYPAY_KEY).getBytes(StandardCharsets.UTF_8)));
                params.put("sign_type", "MD5");
                // Values are URL-encoded only in the query, while the signature is computed over
                // the raw values.
                var query = params.entrySet().stream().map(e -> e.getKey() + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
                yield web.get().uri(URI.create(notifyUrl + "?" + query))
                    .exchange().expectStatus().isOk()
                    .expectBody(String.class).returnResult().getResponseBody();
            }
        };
    }

    /**
     * Encrypts the transaction JSON under API_V3_KEY, wraps it in a notify envelope, then signs
     * the timestamp, nonce and body with WechatPayStandIn and posts it.
     */
    private String wechat(WechatPayStandIn.Trade trade, int amount, URI notifyUrl)
        throws Exception {
        // amount fills both total and payer_total, in fen; success_time is UTC+8 with fractional
        // seconds cut off.
        var transaction = """
            {"appid":"%s","mchid":"%s","out_trade_no":"%s","transaction_id":"%s",
             "trade_type":"NATIVE","trade_state":"SUCCESS","trade_state_desc":"支付成功",
             "success_time":"%s","amount":{"total":%d,"payer_total":%d,"currency":"CNY"}}"""
            .formatted(trade.getAppid(), trade.getMchid(), trade.getOutTradeNo(),
                trade.getTransactionId(), OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0),
                amount, amount);
        // Twelve characters of a UUID give a 12-byte GCM nonce, which is also written in clear
        // into the resource so the receiver can decrypt.
        var nonce = UUID.randomUUID().toString().substring(0, 12);
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // API_V3_KEY has 32 ASCII characters, which makes a 256-bit AES key; the 128-bit tag is
        // appended to the ciphertext by doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                StarterTestSupport.API_V3_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
            new GCMParameterSpec(128, nonce.getBytes(StandardCharsets.UTF_8)));
        // The AAD must equal the associated_data written into the body, or decryption fails its
        // tag check.
        cipher.updateAAD("transaction".getBytes(StandardCharsets.UTF_8));
        var ciphertext = Base64.getEncoder().encodeToString(
            cipher.doFinal(transaction.getBytes(StandardCharsets.UTF_8)));
        var body = """
            {"id":"%s","create_time":"%s","resource_type":"encrypt-resource",
             "event_type":"TRANSACTION.SUCCESS","summary":"支付成功",
             "resource":{"original_type":"transaction","algorithm":"AEAD_AES_256_GCM",
             "ciphertext":"%s","associated_data":"transaction","nonce":"%s"}}"""
            .formatted(UUID.randomUUID(), OffsetDateTime.now(), ciphertext, nonce);
        // The signed message is the timestamp, the nonce and the exact body string, each followed
        // by a newline, so body must not change after signing.
        var timestamp = String.valueOf(Instant.now().getEpochSecond());
        var signNonce = UUID.randomUUID().toString();
        return web.post().uri(notifyUrl).contentType(MediaType.APPLICATION_JSON)
            .header("Wechatpay-Serial", wechatPay.publicKeyId())
            .header("Wechatpay-Timestamp", timestamp)
            .header("Wechatpay-Nonce", signNonce)
            .header("Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048")
            .header("Wechatpay-Signature", wechatPay.sign(
                timestamp + "\n" + signNonce + "\n" + body + "\n"))
            .bodyValue(body)
            .exchange().expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();
    }

    private static String join(Map<String, String> params) {
        return params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining("&"));
    }

    /**
     * Wall-clock time at UTC+8 to the second, used for notify_time and gmt_payment.
     */
    private static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .format(OffsetDateTime.now(ZoneOffset.ofHours(8)));
    }

    /**
     * Fen to yuan with two decimals: 1234 gives 12.34 and 5 gives 0.05.
     */
    private static String yuan(int fen) {
        return BigDecimal.valueOf(fen, 2).toPlainString();
    }
}
