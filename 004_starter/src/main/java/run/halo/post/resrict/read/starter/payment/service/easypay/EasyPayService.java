/*
 * Starts and verifies payments with an epay aggregator, where each request and notify is signed by
 * MD5 over the sorted k=v text with the merchant key appended. createPayOrder builds one sorted
 * parameter map. For a mobile user agent it signs the map and wraps it in a self-posting form to
 * submit.php. For other callers it adds clientip and device, signs, posts to mapi.php, and returns
 * qrcode, or payurl when qrcode is empty. payNotify recomputes the MD5 over the received
 * parameters and compares it with sign before mapping them to a PayResultResponse.
 */
package run.halo.post.resrict.read.starter.payment.service.easypay;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ResponseStatusException;

import run.halo.post.resrict.read.starter.payment.entity.request.PayOrderRequest;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.payment.entity.response.PayResultResponse;
import run.halo.post.resrict.read.starter.payment.properties.EasyPayProperties;
import run.halo.post.resrict.read.starter.payment.service.AbstractPayService;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * An epay aggregator, MD5 signed with the merchant key: a mobile payer gets the page-jump form
 * ({@code submit.php}), others the QR code from the API ({@code mapi.php}). The notify is a GET.
 */
public class EasyPayService extends AbstractPayService {

    /**
     * Parameters left out of the signed text, both when signing and when verifying.
     */
    private static final Set<String> UNSIGNED = Set.of("sign", "sign_type");

    private final EasyPayProperties properties;

    public EasyPayService(EasyPayProperties properties) {
        // Checks the properties once, when the service is built.
        properties.validate();
        this.properties = properties;
    }

    @Override
    public PayOrderResponse createPayOrder(PayOrderRequest request) throws Exception {
        Map<String, String> params = new TreeMap<>();
        params.put("pid", properties.getMerchantId());
        // Resolves the method and renames wechat to wxpay.
        params.put("type", payType(request.getPayType()));
        params.put("out_trade_no", request.getOrderId());
        params.put("notify_url", properties.getNotifyUrl());
        params.put("return_url", request.getReturnUrl());
        // Without a description, the order id is used as the name.
        params.put("name", StringUtils.hasText(request.getDescription())
            ? request.getDescription() : request.getOrderId());
        params.put("money", yuan(request.getAmount()));
        // cid is only added when configured, and then it is signed too.
        if (StringUtils.hasText(properties.getCid())) {
            params.put("cid", properties.getCid());
        }
        // Trailing slashes are trimmed, so a base ending in two slashes loses both before the
        // endpoint path is added.
        String serverUrl = properties.getServerUrl().replaceAll("/+$", "");
        // Mobile browsers go to the page-jump endpoint; clientip and device are never added on
        // that path.
        if (isMobile(request.getUserAgent())) {
            sign(params);
            return new PayOrderResponse(null, autoSubmitForm(serverUrl + "/submit.php", params));
        }
        // Added before signing, so they are part of the signed text.
        params.put("clientip", request.getClientIp());
        params.put("device", "pc");
        sign(params);
        // Builds a form body with each value URL-encoded; the keys are sent as they are.
        String form = params.entrySet().stream()
            .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"));
        // The client is closed by the try block after its one call; it allows 10 s to connect and
        // 30 s for the response.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()) {
            HttpResponse<String> response = client.send(HttpRequest.newBuilder()
                    .uri(URI.create(serverUrl + "/mapi.php"))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form))
                    .build(),
                HttpResponse.BodyHandlers.ofString());
            JsonNode result = JsonMapper.shared().readTree(response.body());
            // Only code 1 counts as success; a missing code reads as 0 and also fails, with msg in
            // the 400 message.
            if (result.path("code").asInt() != 1) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "易支付下单失败: " + result.path("msg").asString(""));
            }
            // Prefers qrcode and falls back to payurl; when both are missing, the qrCode is empty.
            String qrCode = result.path("qrcode").asString("");
            return new PayOrderResponse(StringUtils.hasText(qrCode) ? qrCode
                : result.path("payurl").asString(""), null);
        }
    }

    @Override
    public PayResultResponse payNotify(String body, ServerRequest request) {
        // The notify arrives as a GET with an empty body, so the query parameters are read.
        Map<String, String> params = notifyParams(body, request);
        String sign = params.get("sign");
        // A missing or mismatched sign gives a 400; the comparison ignores the case of the hex
        // digits.
        if (sign == null || !sign.equalsIgnoreCase(md5(params))) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "签名校验失败");
        }
        // Only TRADE_SUCCESS counts as paid. money goes back to fen, so 9.90 becomes 990, and the
        // success time is taken as now.
        String tradeStatus = params.get("trade_status");
        return PayResultResponse.builder()
            .success("TRADE_SUCCESS".equals(tradeStatus))
            .status(tradeStatus)
            .outTradeNo(params.get("out_trade_no"))
            .payAmount(fen(params.get("money")))
            .transactionId(params.get("trade_no"))
            .successInstant(Instant.now())
            .build();
    }

    /**
     * The chosen method, else the configured type, else the first enabled one; epay names
     * WeChat Pay "wxpay".
     */
    String payType(String requested) {
        // For example, with nothing requested, a blank type and enabled types starting with
        // wechat, the result is wechat, which is sent as wxpay; with no enabled types, it is
        // alipay.
        String payType = StringUtils.hasText(requested) ? requested
            : StringUtils.hasText(properties.getType()) ? properties.getType()
            : properties.enabledPayTypes().stream().findFirst().orElse("alipay");
        return "wechat".equals(payType) ? "wxpay" : payType;
    }

    /**
     * sign is computed before sign_type is added; sign_type is excluded from the text anyway, so
     * the order of these two puts does not change the digest.
     */
    private void sign(Map<String, String> params) {
        params.put("sign", md5(params));
        params.put("sign_type", "MD5");
    }

    /**
     * The digest is the lowercase hex of the sorted text followed directly by the key, with no
     * separator.
     */
    private String md5(Map<String, String> params) {
        return DigestUtils.md5DigestAsHex((signContent(params, UNSIGNED)
            + properties.getMerchantPrivateKey()).getBytes(StandardCharsets.UTF_8));
    }
}
