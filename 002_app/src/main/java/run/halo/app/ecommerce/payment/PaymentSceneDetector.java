package run.halo.app.ecommerce.payment;

import java.util.regex.Pattern;

import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.ecommerce.entity.PaymentScene;

/**
 * Tells the buyer's client from the request: a WeChat mini program sends its requests with a
 * servicewechat.com referrer; a phone or tablet browser says so in its user agent.
 */
public final class PaymentSceneDetector {

    private static final Pattern MOBILE =
        Pattern.compile("Mobile|Android|iPhone|iPad|iPod|HarmonyOS", Pattern.CASE_INSENSITIVE);

    private PaymentSceneDetector() {
    }

    public static PaymentScene detect(ServerWebExchange exchange) {
        var headers = exchange.getRequest().getHeaders();
        var referer = headers.getFirst(HttpHeaders.REFERER);
        if (referer != null && referer.startsWith("https://servicewechat.com/")) {
            return PaymentScene.MINI_PROGRAM;
        }
        var userAgent = headers.getFirst(HttpHeaders.USER_AGENT);
        if (userAgent != null && MOBILE.matcher(userAgent).find()) {
            return PaymentScene.MOBILE_WEB;
        }
        return PaymentScene.PC_WEB;
    }
}
