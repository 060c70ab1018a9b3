/*
 * Builds an Alipay page-pay order as a signed HTML form and checks Alipay's notify. createPayOrder
 * puts the order fields into a JSON biz_content and adds the common request parameters in a sorted
 * map. It signs their sorted k=v text with the merchant's RSA private key and returns a form that
 * posts them to the gateway. payNotify reads the notify parameters, verifies their signature with
 * Alipay's public key and maps them to a PayResultResponse. The properties are validated once, in
 * the constructor.
 */
package run.halo.post.resrict.read.starter.payment.service.alipay;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ResponseStatusException;

import run.halo.post.resrict.read.starter.payment.entity.request.PayOrderRequest;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.payment.entity.response.PayResultResponse;
import run.halo.post.resrict.read.starter.payment.properties.AliPayProperties;
import run.halo.post.resrict.read.starter.payment.service.AbstractPayService;

import tools.jackson.databind.json.JsonMapper;

/**
 * Alipay computer website payment (alipay.trade.page.pay): the payer's browser posts an RSA2
 * signed form to the gateway, and Alipay posts a signed notify back.
 */
public class AliPagePayService extends AbstractPayService {

    /**
     * Alipay's timestamp layout, applied only after the instant has been moved into the CHINA
     * zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final AliPayProperties properties;

    public AliPagePayService(AliPayProperties properties) {
        // Throws a 400 ResponseStatusException when any required field is blank, the notify URL
        // included.
        properties.validate();
        this.properties = properties;
    }

    @Override
    public PayOrderResponse createPayOrder(PayOrderRequest request) throws Exception {
        // The business fields travel as one JSON string in biz_content, and that string is signed
        // as a whole.
        Map<String, String> biz = new LinkedHashMap<>();
        biz.put("out_trade_no", request.getOrderId());
        // Converts fen to a two-decimal yuan string, so 990 becomes 9.90.
        biz.put("total_amount", yuan(request.getAmount()));
        biz.put("subject", request.getDescription());
        biz.put("product_code", "FAST_INSTANT_TRADE_PAY");
        // time_expire is sent only when the order has an expiry.
        if (request.getExpiredAt() != null) {
            biz.put("time_expire", TIME.format(request.getExpiredAt().atZone(CHINA)));
        }
        // The TreeMap keeps the parameters sorted by name, so the form fields come out in the same
        // order as the signed text.
        Map<String, String> params = new TreeMap<>();
        params.put("app_id", properties.getAppId());
        params.put("method", "alipay.trade.page.pay");
        params.put("format", "JSON");
        params.put("charset", "utf-8");
        params.put("sign_type", "RSA2");
        params.put("timestamp", TIME.format(Instant.now().atZone(CHINA)));
        params.put("version", "1.0");
        params.put("notify_url", properties.getNotifyUrl());
        params.put("return_url", request.getReturnUrl());
        params.put("biz_content", JsonMapper.shared().writeValueAsString(biz));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA")
            .generatePrivate(new PKCS8EncodedKeySpec(decodeKey(properties.getMerchantPrivateKey()))));
        // signContent drops a null return_url, and autoSubmitForm skips null fields as well, so
        // the signed text matches the posted fields.
        signer.update(signContent(params, Set.of("sign")).getBytes(StandardCharsets.UTF_8));
        params.put("sign", Base64.getEncoder().encodeToString(signer.sign()));
        // No QR code: the payer's browser gets a form that posts to the gateway with charset=utf-8
        // in the query.
        return new PayOrderResponse(null,
            autoSubmitForm(properties.getServerUrl() + "?charset=utf-8", params));
    }

    @Override
    public PayResultResponse payNotify(String body, ServerRequest request) {
        // Uses the form body when there is one, otherwise the query string.
        Map<String, String> params = notifyParams(body, request);
        // A missing or bad signature becomes a 400 before any field is read.
        if (!verify(params)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "签名校验失败");
        }
        String tradeStatus = params.get("trade_status");
        String gmtPayment = params.get("gmt_payment");
        // Both TRADE_SUCCESS and TRADE_FINISHED count as paid. total_amount goes back to fen, so
        // 9.90 becomes 990; intValueExact throws on a fraction of a fen. Without gmt_payment, the
        // current time is used.
        return PayResultResponse.builder()
            .success("TRADE_SUCCESS".equals(tradeStatus) || "TRADE_FINISHED".equals(tradeStatus))
            .status(tradeStatus)
            .outTradeNo(params.get("out_trade_no"))
            .payAmount(fen(params.get("total_amount")))
            .transactionId(params.get("trade_no"))
            .successInstant(StringUtils.hasText(gmtPayment)
                ? LocalDateTime.parse(gmtPayment, TIME).atZone(CHINA).toInstant() : Instant.now())
            .build();
    }

    /**
     * Returns false instead of throwing for a missing sign, a malformed key or Base64, or a failed
     * check, so payNotify answers each of these with the same 400.
     */
    private boolean verify(Map<String, String> params) {
        String sign = params.get("sign");
        if (!StringUtils.hasText(sign)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(decodeKey(properties.getAlipayPublicKey()))));
            // Both sign and sign_type are left out of the verified text, unlike at signing, where
            // only sign is excluded.
            verifier.update(signContent(params, Set.of("sign", "sign_type"))
                .getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(sign));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A key in PEM or bare Base64.
     */
    static byte[] decodeKey(String key) {
        // Removes the PEM header and footer lines; the MIME decoder skips the line breaks left
        // between the Base64 lines.
        return Base64.getMimeDecoder().decode(key.replaceAll("-----[A-Z ]+-----", ""));
    }
}
