package run.halo.post.resrict.read.starter.payment.service;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.util.HtmlUtils;

import run.halo.post.resrict.read.starter.payment.entity.request.PayOrderRequest;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.payment.entity.response.PayResultResponse;

/**
 * One payment provider: starts the payment of an order and reads the provider's notify.
 * Amounts are in fen (1/100 yuan) on this side.
 */
public abstract class AbstractPayService {

    /**
     * The providers' local time.
     */
    protected static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");

    /**
     * Gives a QR code content or a self-submitting form page.
     */
    public abstract PayOrderResponse createPayOrder(PayOrderRequest request) throws Exception;

    /**
     * Verifies a notify; the body is empty when the provider calls back with a GET.
     */
    public abstract PayResultResponse payNotify(String body, ServerRequest request);

    protected static String yuan(int fen) {
        return BigDecimal.valueOf(fen, 2).toPlainString();
    }

    protected static int fen(String yuan) {
        return new BigDecimal(yuan).movePointRight(2).intValueExact();
    }

    protected static boolean isMobile(String userAgent) {
        return userAgent != null && userAgent.matches("(?i).*(mobile|android|iphone|ipad).*");
    }

    /**
     * The parameters of a form-encoded body, or of the query when the body is empty.
     */
    protected static Map<String, String> notifyParams(String body, ServerRequest request) {
        if (!StringUtils.hasText(body)) {
            return request.queryParams().toSingleValueMap();
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /**
     * The signed text: the non-empty parameters sorted by name as {@code k=v} joined by '&'.
     */
    protected static String signContent(Map<String, String> params, Set<String> excluded) {
        return new TreeMap<>(params).entrySet().stream()
            .filter(e -> !excluded.contains(e.getKey()) && StringUtils.hasText(e.getValue()))
            .map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining("&"));
    }

    /**
     * A form that posts the fields to the provider as soon as the page loads.
     */
    protected static String autoSubmitForm(String action, Map<String, String> fields) {
        StringBuilder html = new StringBuilder("<form name=\"paysubmit\" method=\"post\" action=\"")
            .append(HtmlUtils.htmlEscape(action)).append("\">");
        fields.forEach((name, value) -> {
            if (value != null) {
                html.append("<input type=\"hidden\" name=\"").append(HtmlUtils.htmlEscape(name))
                    .append("\" value=\"").append(HtmlUtils.htmlEscape(value)).append("\">");
            }
        });
        return html.append("<input type=\"submit\" value=\"支付\" style=\"display:none\"></form>")
            .append("<script>document.forms['paysubmit'].submit();</script>").toString();
    }
}
