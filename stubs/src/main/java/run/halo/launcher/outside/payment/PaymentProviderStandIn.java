// Stand-in for the outside payment providers (Alipay's page-pay gateway and an epay aggregator;
// WeChat Pay is outside.wechatpay.WechatPayStandIn), served by the program itself under
// /_outside/payment. It takes the orders that the code creates, keeps them and answers unpaid;
// nothing here pays. Only code among the tests marks an order paid and sends the provider's
// notify, signed with this stand-in's key.
package run.halo.launcher.outside.payment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import lombok.Data;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.util.HtmlUtils;
import reactor.core.publisher.Mono;

@Component
public class PaymentProviderStandIn implements RouterFunction<ServerResponse> {

    public static final String BASE = "/_outside/payment";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final KeyPair platformKeys;

    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    private final AtomicLong tradeSequence = new AtomicLong(System.currentTimeMillis());

    private final RouterFunction<ServerResponse> routes = RouterFunctions.route()
        .GET(BASE + "/keys", request -> ServerResponse.ok().bodyValue(Map.of(
            "publicKey", publicKey())))
        .GET(BASE + "/orders/{provider}/{outTradeNo}", request -> Mono.justOrEmpty(
                order(request.pathVariable("provider"), request.pathVariable("outTradeNo")))
            .flatMap(order -> ServerResponse.ok().bodyValue(order))
            .switchIfEmpty(ServerResponse.notFound().build()))
        .POST(BASE + "/alipay/gateway.do", request -> form(request).flatMap(this::alipayPage))
        .POST(BASE + "/easypay/mapi.php", request -> form(request)
            .flatMap(form -> easypayApi(request, form)))
        .POST(BASE + "/easypay/submit.php", request -> form(request).flatMap(this::easypayPage))
        .build();

    public PaymentProviderStandIn() throws GeneralSecurityException {
        var generator = KeyPairGenerator.getInstance("RSA");
        // A new RSA key pair is made on every start, so the public key served under /keys changes
        // with each run, whereas a real provider's platform key stays the same across requests and
        // restarts.
        generator.initialize(2048);
        this.platformKeys = generator.generateKeyPair();
    }

    /**
     * One order as the provider holds it; the amount is in fen.
     */
    @Data
    public static class Order {
        private String provider;
        private String outTradeNo;
        private String tradeNo;
        private int amount;
        private String merchantId;
        private String appId;
        private String payType;
        private String description;
        private String notifyUrl;
        private String returnUrl;
        private String status = "NOTPAY";
        private Instant createdAt = Instant.now();
    }

    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        return routes.route(request);
    }

    public Order order(String provider, String outTradeNo) {
        return orders.get(provider + ":" + outTradeNo);
    }

    /**
     * The provider's platform key, that signs its answers and notifies.
     */
    public PrivateKey privateKey() {
        return platformKeys.getPrivate();
    }

    public String publicKey() {
        return Base64.getEncoder().encodeToString(platformKeys.getPublic().getEncoded());
    }

    public static String sign(PrivateKey key, String text) {
        try {
            var signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Mono<ServerResponse> alipayPage(MultiValueMap<String, String> form) {
        // Only checks that a sign field is present and never verifies it, so any signature is
        // accepted; the real Alipay gateway checks the request signature against the app's
        // registered public key and rejects the order when it does not match.
        var missing = missing(form, "app_id", "method", "biz_content", "notify_url", "sign");
        if (missing != null) {
            return cashier("缺少参数 " + missing, null);
        }
        JsonNode biz;
        try {
            biz = JSON.readTree(form.getFirst("biz_content"));
        } catch (Exception e) {
            return cashier("biz_content 不是 JSON", null);
        }
        var order = new Order();
        order.setProvider("alipay");
        order.setOutTradeNo(biz.path("out_trade_no").asText());
        order.setAmount(fen(biz.path("total_amount").asText("0")));
        order.setAppId(form.getFirst("app_id"));
        order.setDescription(biz.path("subject").asText());
        order.setNotifyUrl(form.getFirst("notify_url"));
        order.setReturnUrl(form.getFirst("return_url"));
        return cashier(null, keep(order));
    }

    private Mono<ServerResponse> easypayApi(ServerRequest request,
        MultiValueMap<String, String> form) {
        // The sign field must be non-empty but is never checked against the merchant key, unlike
        // an epay gateway, which rejects requests whose signature does not verify.
        var missing = missing(form, "pid", "type", "out_trade_no", "notify_url", "money", "sign");
        if (missing != null) {
            return ServerResponse.ok().bodyValue(Map.of("code", -1, "msg", "缺少参数 " + missing));
        }
        var order = keep(easypayOrder(form));
        if (order == null) {
            return ServerResponse.ok().bodyValue(Map.of("code", -1, "msg", "订单号已存在"));
        }
        return ServerResponse.ok().bodyValue(Map.of("code", 1, "msg", "success",
            "trade_no", order.getTradeNo(),
            "qrcode", request.uri().resolve(BASE + "/orders/easypay/" + order.getOutTradeNo())
                .toString()));
    }

    private Mono<ServerResponse> easypayPage(MultiValueMap<String, String> form) {
        var missing = missing(form, "pid", "type", "out_trade_no", "notify_url", "money", "sign");
        if (missing != null) {
            return cashier("缺少参数 " + missing, null);
        }
        return cashier(null, keep(easypayOrder(form)));
    }

    private static Order easypayOrder(MultiValueMap<String, String> form) {
        var order = new Order();
        order.setProvider("easypay");
        order.setOutTradeNo(form.getFirst("out_trade_no"));
        order.setAmount(fen(form.getFirst("money")));
        order.setMerchantId(form.getFirst("pid"));
        order.setPayType(form.getFirst("type"));
        order.setDescription(form.getFirst("name"));
        order.setNotifyUrl(form.getFirst("notify_url"));
        order.setReturnUrl(form.getFirst("return_url"));
        return order;
    }

    /**
     * Keeps a new order, or gives back the unpaid one of the same number and amount; null when
     * the number is taken by another amount or a paid order.
     */
    private Order keep(Order order) {
        var kept = orders.compute(order.getProvider() + ":" + order.getOutTradeNo(), (key, old) -> {
            if (old == null) {
                order.setTradeNo(order.getProvider() + tradeSequence.incrementAndGet());
                return order;
            }
            return old;
        });
        if (kept == order) {
            return order;
        }
        return kept.getAmount() == order.getAmount() && "NOTPAY".equals(kept.getStatus())
            ? kept : null;
    }

    /**
     * The cashier page a payer's browser lands on: the order, unpaid.
     */
    private static Mono<ServerResponse> cashier(String error, Order order) {
        var body = error != null ? "<p>" + HtmlUtils.htmlEscape(error) + "</p>"
            : order == null ? "<p>订单号已被使用</p>"
            : "<p>订单 " + HtmlUtils.htmlEscape(order.getOutTradeNo()) + "</p><p>金额 "
            + yuan(order.getAmount()) + " 元</p><p>状态 " + order.getStatus() + "（未支付）</p>";
        return (error != null || order == null ? ServerResponse.badRequest() : ServerResponse.ok())
            .contentType(MediaType.TEXT_HTML)
            .bodyValue("<html><body><h1>收银台（本地支付替身）</h1>" + body + "</body></html>");
    }

    /**
     * The posted form with the query parameters, as a gateway reads them.
     */
    private static Mono<MultiValueMap<String, String>> form(ServerRequest request) {
        return request.formData().map(form -> {
            var all = new LinkedMultiValueMap<String, String>();
            all.addAll(request.queryParams());
            all.addAll(form);
            return all;
        });
    }

    private static String missing(MultiValueMap<String, String> form, String... names) {
        for (var name : names) {
            if (!StringUtils.hasText(form.getFirst(name))) {
                return name;
            }
        }
        return null;
    }

    private static int fen(String yuan) {
        return new BigDecimal(yuan).movePointRight(2).intValue();
    }

    private static String yuan(int fen) {
        return BigDecimal.valueOf(fen, 2).toPlainString();
    }
}
