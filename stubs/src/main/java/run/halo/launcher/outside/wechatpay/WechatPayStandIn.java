// Stand-in for the WeChat Pay API v3 server, as the shop (part 002) and the pay orders of part 004
// use it, served by the program itself under /_outside/wechatpay: setting
// halo.ecommerce.wechat-pay.api-base-url and a 004 provider's serverUrl point the SDK here. It
// takes Native, JSAPI and H5 prepay orders, answers order queries and closes orders, and signs
// every answer with its own platform key (GET .../platform-public-key gives the public key and its
// id for the payment settings). No order is ever paid here: queries answer NOTPAY. Only code among
// the tests marks an order paid and sends the signed notify.
package run.halo.launcher.outside.wechatpay;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import reactor.core.publisher.Mono;
import run.halo.app.infra.utils.JsonUtils;

@Slf4j
@Component
public class WechatPayStandIn implements RouterFunction<ServerResponse> {

    public static final String BASE = "/_outside/wechatpay";

    private final KeyPair platformKey;

    private final String publicKeyId = "PUB_KEY_ID_" + HexFormat.of().formatHex(
        UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8), 0, 12).toUpperCase();

    private final Map<String, Trade> trades = new ConcurrentHashMap<>();

    /**
     * No route here reads the request's Authorization header, so calls need no merchant signature,
     * while the WeChat Pay API v3 rejects requests whose WECHATPAY2-SHA256-RSA2048 signature is
     * missing or does not verify.
     */
    private final RouterFunction<ServerResponse> routes = RouterFunctions.route()
        .GET(BASE + "/platform-public-key", this::publicKey)
        .POST(BASE + "/v3/pay/transactions/{kind:native|jsapi|h5}", this::prepay)
        .GET(BASE + "/v3/pay/transactions/out-trade-no/{outTradeNo}", this::query)
        .POST(BASE + "/v3/pay/transactions/out-trade-no/{outTradeNo}/close", this::close)
        .GET(BASE + "/h5pay", this::h5Page)
        .build();

    /**
     * The platform key pair is generated anew on each start, so the public key and its id change
     * with every run and the payment settings must take them again from GET
     * .../platform-public-key, whereas WeChat Pay keeps a merchant's platform key until it is
     * rotated.
     */
    public WechatPayStandIn() throws NoSuchAlgorithmException {
        var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.platformKey = generator.generateKeyPair();
    }

    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        return routes.route(request);
    }

    /**
     * One order as the server holds it; the amount is in fen.
     */
    @Getter
    public static final class Trade {
        private final String kind;
        private final String mchid;
        private final String appid;
        private final String outTradeNo;
        private final String description;
        private final String notifyUrl;
        private final int total;
        private final String prepayToken;
        private final String transactionId;
        @Setter
        private volatile String state = "NOTPAY";

        private Trade(String kind, JsonNode body) {
            this.kind = kind;
            this.mchid = body.path("mchid").asText();
            this.appid = body.path("appid").asText();
            this.outTradeNo = body.path("out_trade_no").asText();
            this.description = body.path("description").asText();
            this.notifyUrl = body.path("notify_url").asText();
            this.total = body.path("amount").path("total").asInt();
            this.prepayToken = Long.toHexString(ThreadLocalRandom.current().nextLong());
            this.transactionId = "42" + ThreadLocalRandom.current().nextLong(1L << 60);
        }

        private boolean sameRequest(Trade other) {
            return kind.equals(other.kind) && appid.equals(other.appid) && total == other.total
                && description.equals(other.description);
        }
    }

    public Trade trade(String mchid, String outTradeNo) {
        return trades.get(mchid + "/" + outTradeNo);
    }

    /**
     * The platform public key, PEM.
     */
    public String publicKey() {
        return "-----BEGIN PUBLIC KEY-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
            .encodeToString(platformKey.getPublic().getEncoded())
            + "\n-----END PUBLIC KEY-----\n";
    }

    public String publicKeyId() {
        return publicKeyId;
    }

    /**
     * The platform signature of a message, as WeChat Pay signs its answers and notifies.
     */
    public String sign(String message) throws GeneralSecurityException {
        var signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(platformKey.getPrivate());
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private Mono<ServerResponse> publicKey(ServerRequest request) {
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("publicKeyId", publicKeyId, "publicKey", publicKey()));
    }

    private Mono<ServerResponse> prepay(ServerRequest request) {
        var kind = request.pathVariable("kind");
        return request.bodyToMono(String.class).defaultIfEmpty("{}").flatMap(json -> {
            var body = readTree(json);
            var missing = missingParameter(kind, body);
            if (missing != null) {
                return error(HttpStatus.BAD_REQUEST, "PARAM_ERROR", "缺少参数 " + missing);
            }
            var trade = new Trade(kind, body);
            var existing = trades.putIfAbsent(trade.mchid + "/" + trade.outTradeNo, trade);
            if (existing != null) {
                if ("SUCCESS".equals(existing.state)) {
                    return error(HttpStatus.BAD_REQUEST, "ORDERPAID", "该订单已支付");
                }
                if ("CLOSED".equals(existing.state)) {
                    return error(HttpStatus.BAD_REQUEST, "ORDERCLOSED", "订单已关闭");
                }
                if (!existing.sameRequest(trade)) {
                    return error(HttpStatus.BAD_REQUEST, "INVALID_REQUEST",
                        "请求重入时，参数与首次请求时不一致");
                }
                trade = existing;
            }
            log.info("WeChat Pay stand-in: {} prepay of order {} for {} cents", kind,
                trade.outTradeNo, trade.total);
            var answer = switch (kind) {
                case "native" -> Map.of("code_url", "weixin://wxpay/bizpayurl?pr="
                    + trade.prepayToken);
                case "jsapi" -> Map.of("prepay_id", "wx" + trade.prepayToken);
                // The h5_url points back at this server's plain-text status page, built from the
                // incoming request's URI, instead of a WeChat Pay cashier page, so opening it
                // shows the order state and pays nothing.
                default -> Map.of("h5_url", request.uri().resolve(BASE + "/h5pay?prepay_id=wx"
                    + trade.prepayToken).toString());
            };
            return signed(HttpStatus.OK, answer);
        });
    }

    private static String missingParameter(String kind, JsonNode body) {
        for (var field : new String[] {"appid", "mchid", "description", "out_trade_no",
            "notify_url"}) {
            if (!StringUtils.hasText(body.path(field).asText(null))) {
                return field;
            }
        }
        if (body.path("amount").path("total").asInt(0) <= 0) {
            return "amount.total";
        }
        if ("jsapi".equals(kind)
            && !StringUtils.hasText(body.path("payer").path("openid").asText(null))) {
            return "payer.openid";
        }
        if ("h5".equals(kind) && !StringUtils.hasText(
            body.path("scene_info").path("payer_client_ip").asText(null))) {
            return "scene_info.payer_client_ip";
        }
        return null;
    }

    private Mono<ServerResponse> query(ServerRequest request) {
        var mchid = request.queryParam("mchid").orElse("");
        var trade = trade(mchid, request.pathVariable("outTradeNo"));
        if (trade == null) {
            return error(HttpStatus.NOT_FOUND, "ORDER_NOT_EXIST", "订单不存在");
        }
        var answer = new LinkedHashMap<String, Object>();
        answer.put("appid", trade.appid);
        answer.put("mchid", trade.mchid);
        answer.put("out_trade_no", trade.outTradeNo);
        answer.put("trade_type", trade.kind.toUpperCase());
        answer.put("trade_state", trade.state);
        answer.put("trade_state_desc", switch (trade.state) {
            case "NOTPAY" -> "订单未支付";
            case "SUCCESS" -> "支付成功";
            default -> "订单已关闭";
        });
        if ("SUCCESS".equals(trade.state)) {
            answer.put("transaction_id", trade.transactionId);
        }
        answer.put("amount", Map.of("total", trade.total, "currency", "CNY"));
        return signed(HttpStatus.OK, answer);
    }

    private Mono<ServerResponse> close(ServerRequest request) {
        return request.bodyToMono(String.class).defaultIfEmpty("{}").flatMap(json -> {
            var mchid = readTree(json).path("mchid").asText();
            var trade = trade(mchid, request.pathVariable("outTradeNo"));
            if (trade == null) {
                return error(HttpStatus.NOT_FOUND, "ORDER_NOT_EXIST", "订单不存在");
            }
            // The order is closed whatever its state, a paid one included, whereas WeChat Pay
            // refuses to close an order that is already paid and answers ORDERPAID.
            trade.state = "CLOSED";
            return signed(HttpStatus.NO_CONTENT, null);
        });
    }

    private Mono<ServerResponse> h5Page(ServerRequest request) {
        var prepayId = request.queryParam("prepay_id").orElse("");
        var trade = trades.values().stream()
            .filter(t -> Objects.equals("wx" + t.prepayToken, prepayId))
            .findFirst();
        return ServerResponse.ok().contentType(MediaType.TEXT_PLAIN).bodyValue(trade
            .map(t -> "WeChat Pay stand-in: order " + t.outTradeNo + " (" + t.total
                + " cents) is " + t.state + ".\n")
            .orElse("WeChat Pay stand-in: no such payment.\n"));
    }

    private Mono<ServerResponse> error(HttpStatus status, String code, String message) {
        return signed(status, Map.of("code", code, "message", message));
    }

    /**
     * Answers with the platform signature over "timestamp\nnonce\nbody\n".
     */
    private Mono<ServerResponse> signed(HttpStatus status, Object body) {
        try {
            var json = body == null ? "" : JsonUtils.mapper().writeValueAsString(body);
            var timestamp = String.valueOf(Instant.now().getEpochSecond());
            var nonce = HexFormat.of().formatHex(
                UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8), 0, 16);
            var response = ServerResponse.status(status)
                .header("Request-ID", UUID.randomUUID().toString())
                .header("Wechatpay-Serial", publicKeyId)
                .header("Wechatpay-Timestamp", timestamp)
                .header("Wechatpay-Nonce", nonce)
                .header("Wechatpay-Signature",
                    sign(timestamp + "\n" + nonce + "\n" + json + "\n"));
            return body == null ? response.build()
                : response.contentType(MediaType.APPLICATION_JSON).bodyValue(json);
        } catch (Exception e) {
            return Mono.error(e);
        }
    }

    private static JsonNode readTree(String json) {
        try {
            return JsonUtils.mapper().readTree(json);
        } catch (Exception e) {
            return JsonUtils.mapper().createObjectNode();
        }
    }
}
