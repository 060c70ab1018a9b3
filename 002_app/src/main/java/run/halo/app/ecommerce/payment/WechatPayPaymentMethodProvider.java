/*
 * Implements WeChat Pay as a payment method. It picks a payment flow for each request, calls the
 * WeChat Pay Java SDK to prepay, query or parse notifications, and writes the results onto the
 * shop's payment session. initiatePayment turns the method's settings into WechatPayProperties and
 * gets a per-merchant SDK Config from a shared cache. It then routes to JSAPI (mini program), H5
 * (mobile browser redirect) or native (QR code) prepay. reconcilePayment and handleCallback both
 * end in reconcileTransaction, and every blocking SDK call runs on one bounded elastic scheduler
 * through an HTTP client pointed at the configured API base URL.
 */
package run.halo.app.ecommerce.payment;

import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAAutoCertificateConfig;
import com.wechat.pay.java.core.RSAPublicKeyConfig;
import com.wechat.pay.java.core.certificate.AutoCertificateService;
import com.wechat.pay.java.core.exception.ServiceException;
import com.wechat.pay.java.core.http.DefaultHttpClientBuilder;
import com.wechat.pay.java.core.http.HttpClient;
import com.wechat.pay.java.core.notification.NotificationConfig;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.h5.H5Service;
import com.wechat.pay.java.service.payments.h5.model.H5Info;
import com.wechat.pay.java.service.payments.h5.model.SceneInfo;
import com.wechat.pay.java.service.payments.jsapi.JsapiServiceExtension;
import com.wechat.pay.java.service.payments.jsapi.model.Amount;
import com.wechat.pay.java.service.payments.jsapi.model.Payer;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.QueryOrderByOutTradeNoRequest;

import jakarta.validation.constraints.NotBlank;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.http.HttpHeaders;
import org.springframework.http.codec.CodecConfigurer;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.infra.utils.IpAddressUtils;
import run.halo.app.security.authentication.mp.MiniProgramAuthentication;
import run.halo.app.security.authentication.mp.MiniProgramProvider;

/**
 * A Spring component. Besides the payment provider contract, it listens for payment configuration
 * changes so it can evict cached SDK configs. As a disposable bean, it shuts down the SDK's
 * automatic certificate service when the context closes.
 */
@Slf4j
@Component
@RequiredArgsConstructor
class WechatPayPaymentMethodProvider
    implements PaymentMethodProvider,
    ApplicationListener<PaymentConfigChangedEvent>,
    DisposableBean {
    private final Validator validator;
    private final CodecConfigurer codecConfigurer;
    /**
     * Read only by reconcileTransaction, to stamp the paid-at time of a successful session;
     * defaults to the UTC system clock.
     */
    private Clock clock = Clock.systemUTC();
    /**
     * Shared by every SDK call. The SDK's HTTP calls block, so each one is wrapped in
     * Mono.fromCallable and subscribed on this bounded elastic pool instead of running on the
     * calling reactive thread.
     */
    private final Scheduler scheduler = Schedulers.boundedElastic();
    /**
     * Holds one SDK Config per merchant ID, shared across requests and threads. computeConfig
     * creates entries lazily and only onApplicationEvent removes them, so edited settings for an
     * unchanged merchant ID take effect only after that event.
     */
    private final ConcurrentMap<String, Config> configCache = new ConcurrentHashMap<>();
    /**
     * The WeChat Pay API server that requests go to.
     */
    @Value("${halo.ecommerce.wechat-pay.api-base-url:https://api.mch.weixin.qq.com}")
    private String apiBaseUrl;

    @Override
    public PaymentProvider getProvider() {
        return PaymentProvider.WECHAT_PAY;
    }

    @Override
    public String getDisplayName() {
        return "微信支付";
    }

    @Override
    public String getIconUrl() {
        return "/images/shop/payment/wechat-pay.svg";
    }

    @Override
    public List<PaymentScene> getSupportedScenes() {
        return List.of(PaymentScene.PC_WEB, PaymentScene.MINI_PROGRAM);
    }

    /**
     * Mini-program requests qualify only when the principal is a MiniProgramAuthentication from
     * the WEIXIN provider; with no principal the result is false. Any scene other than mini
     * program, PC web or mobile web also yields false.
     */
    @Override
    public Mono<Boolean> platformSupported(ServerWebExchange exchange) {
        var scene = PaymentSceneDetector.detect(exchange);
        if (PaymentScene.MINI_PROGRAM.equals(scene)) {
            return exchange.getPrincipal()
                .filter(MiniProgramAuthentication.class::isInstance)
                .cast(MiniProgramAuthentication.class)
                .map(mpa -> MiniProgramProvider.WEIXIN.equals(mpa.getProvider()))
                .defaultIfEmpty(false);
        }
        // Mobile browsers outside WeChat use the H5 (WAP) payment flow in initiatePayment();
        // the WeChat in-app browser and PC browsers use native (QR code) payment.
        return Mono.just(PaymentScene.PC_WEB.equals(scene) || PaymentScene.MOBILE_WEB.equals(scene));
    }

    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        return List.of(
            Map.of("name", "appId",
                "$formkit", "text",
                "label", "应用 ID",
                "validation", "required"),
            Map.of("name", "merchantId",
                "$formkit", "text",
                "label", "商户号",
                "validation", "required"),
            Map.of("name", "merchantPrivateKey",
                "$formkit", "code",
                "label", "商户私钥",
                "height", "200px",
                "validation", "required"),
            Map.of("name", "merchantSerialNumber",
                "$formkit", "text",
                "label", "商户证书序列号",
                "validation", "required"),
            Map.of("name", "apiV3Key",
                "$formkit", "password",
                "label", "API V3 密钥",
                "validation", "required"),
            Map.of("name", "platformPublicKey",
                "$formkit", "code",
                "label", "平台公钥（选填，与「平台公钥 ID」同时填写后启用公钥模式，PEM 格式）",
                "height", "200px"),
            Map.of("name", "platformPublicKeyId",
                "$formkit", "text",
                "label", "平台公钥 ID（选填，与「平台公钥」同时填写后启用公钥模式）")
        );
    }

    @Override
    public Errors validateSettings(PaymentMethodConfig config) {
        var settings = config.getSettings();
        // Keys missing from the settings map become null components, which the @NotBlank
        // constraints then report as errors. A value that is not a String fails the cast inside
        // fromSettings with ClassCastException instead of producing an error entry.
        var properties = WechatPayProperties.fromSettings(settings);
        return validator.validateObject(properties);
    }

    @Override
    public Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange) {
        // The routing order matters. A mini-program response type always wins. Next, any mobile
        // browser outside WeChat goes to H5, whatever type was asked for. Then QR code requests
        // and the WeChat in-app browser go to native pay. For example, a mobile request with a
        // MicroMessenger user agent asking for REDIRECT_URL skips H5 and gets a native QR code
        // payload, while a PC request asking for REDIRECT_URL falls through to the error.
        var settings = context.method().getConfig().getSettings();
        var properties = WechatPayProperties.fromSettings(settings);
        // computeConfig runs eagerly here, so a failure to build the Config is thrown from this
        // method rather than emitted through the returned Mono.
        var config = computeConfig(properties);
        var responseType = context.preferredResponseType();
        if (PaymentResponseType.MINI_PROGRAM.equals(responseType)) {
            return handleJsapiPay(context, config, properties);
        }
        if (useH5(exchange)) {
            return handleH5Pay(context, config, properties, exchange);
        }
        if (PaymentResponseType.QRCODE_URL.equals(responseType)
            || isWechatInAppBrowser(userAgent(exchange))) {
            return handleNativePay(context, config, properties);
        }
        return Mono.error(() -> new BadRequestException(
            "problemDetail.ecommerce.wechatpay.unsupportedResponseType",
            new Object[] {responseType}, "Unsupported payment response type"));
    }

    /**
     * H5 (WAP) payment is used for mobile browsers outside the WeChat in-app browser.
     */
    static boolean useH5(ServerWebExchange exchange) {
        // True only for the mobile web scene with a user agent that lacks MicroMessenger in any
        // letter case. A missing user agent counts as outside WeChat and therefore selects H5.
        return PaymentScene.MOBILE_WEB.equals(PaymentSceneDetector.detect(exchange))
            && !isWechatInAppBrowser(userAgent(exchange));
    }

    static boolean isWechatInAppBrowser(String userAgent) {
        // The check ignores case and returns false for a null user agent instead of throwing.
        return Strings.CI.contains(userAgent, "MicroMessenger");
    }

    private static String userAgent(ServerWebExchange exchange) {
        // Only the first User-Agent header value is used; the result is null when the header is
        // absent.
        return exchange.getRequest().getHeaders().getFirst(HttpHeaders.USER_AGENT);
    }

    /**
     * H5 prepay requires the shopper's IP, so a missing or "unknown" IP is surfaced as an
     * explicit user-facing error instead of passing a placeholder to WeChat.
     */
    static String requireClientIp(ServerWebExchange exchange) {
        // The IP is trimmed both for the check and on return, so a padded value such as " unknown
        // " is still rejected and a valid one is sent without spaces. The exception is thrown
        // synchronously; handleH5Pay converts it into a Mono error.
        var clientIp = IpAddressUtils.getClientIp(exchange.getRequest());
        if (!StringUtils.hasText(clientIp) || "unknown".equalsIgnoreCase(clientIp.trim())) {
            throw new BadRequestException(
                "problemDetail.ecommerce.wechatpay.missingClientIp",
                null,
                "WeChat H5 payment requires the shopper's IP address");
        }
        return clientIp.trim();
    }

    private Mono<PaymentInitiatePayload> handleJsapiPay(
        PaymentInitiateContext context, Config config, WechatPayProperties properties) {
        // The openid comes from the JWT attributes in the reactive security context. No context, a
        // non-JWT authentication or a missing attribute all end in the BadRequestException below,
        // before any request reaches WeChat Pay.
        return getWechatMiniProgramOpenId()
            .switchIfEmpty(
                Mono.error(() -> new BadRequestException("WeChat mini program payment requires "
                    + "openid.")))
            .flatMap(openId -> {
                var req = new PrepayRequest();
                var amount = new Amount();
                // Amounts are sent as whole cents: 12.34 scaled by 10^2 becomes 1234. intValue
                // drops any digits beyond the second decimal, so 12.345 becomes 1234.
                amount.setTotal(context.amount().scaleByPowerOfTen(2).intValue());
                amount.setCurrency("CNY");
                req.setAmount(amount);

                var payer = new Payer();
                payer.setOpenid(openId);
                req.setPayer(payer);
                req.setAppid(properties.appId());
                req.setMchid(properties.merchantId());
                req.setDescription(context.description());
                // The shop order code is used as out_trade_no, so initiating again for the same
                // order reuses it. WeChat Pay's refusal of a reuse with changed parameters is what
                // reentryMismatchOrRethrow turns into the re-entry error.
                req.setOutTradeNo(context.order().getOrderCode());
                req.setNotifyUrl(context.notifyUrl());

                // A new SDK service and HTTP client are built on every call; only the Config
                // underneath comes from the cache.
                var jsapiPayService = new JsapiServiceExtension.Builder().config(config)
                    .httpClient(httpClient(config)).build();
                // prepayWithRequestPayment places the order and returns the signed parameter set
                // the mini program needs for its payment call. Each field is copied one-to-one
                // into the JSAPI payload below.
                return Mono.fromCallable(() -> jsapiPayService.prepayWithRequestPayment(req))
                    .subscribeOn(scheduler)
                    .map(res -> {
                        var jsapiPayload =
                            PaymentInitiateWechatPayPayload.WechatPayJsapiResponse.builder()
                                .timeStamp(res.getTimeStamp())
                                .nonceStr(res.getNonceStr())
                                .packageValue(res.getPackageVal())
                                .paySign(res.getPaySign())
                                .signType(res.getSignType())
                                .build();
                        return PaymentInitiatePayload.builder()
                            .success(true)
                            .responseType(PaymentResponseType.MINI_PROGRAM)
                            .payload(PaymentInitiateGatewayPayload.builder()
                                .wechatPay(PaymentInitiateWechatPayPayload.builder()
                                    .jsapi(jsapiPayload)
                                    .build())
                                .build())
                            .build();
                    })
                    // Only an out_trade_no re-entry mismatch is reported as an unfinished
                    // payment; any other ServiceException is rethrown as-is.
                    .onErrorResume(ServiceException.class,
                        error -> reentryMismatchOrRethrow(context.order().getOrderCode(), error));
            });
    }

    private Mono<String> getWechatMiniProgramOpenId() {
        // Emits the openid attribute as a string. It completes empty when there is no security
        // context, when the authentication is not a JwtAuthenticationToken, or when the attribute
        // is absent or null.
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .filter(JwtAuthenticationToken.class::isInstance)
            .cast(JwtAuthenticationToken.class)
            .map(JwtAuthenticationToken::getTokenAttributes)
            .mapNotNull(attributes -> attributes.get("openid"))
            .map(Object::toString);
    }

    private Mono<PaymentInitiatePayload> handleNativePay(
        PaymentInitiateContext context, Config config, WechatPayProperties properties) {
        // Native pay uses the SDK's nativepay model classes, whose simple names clash with the
        // imported JSAPI ones, hence the qualified names. The fields match the JSAPI request
        // except that there is no payer.
        var req = new com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest();
        var amount = new com.wechat.pay.java.service.payments.nativepay.model.Amount();
        amount.setTotal(context.amount().scaleByPowerOfTen(2).intValue());
        amount.setCurrency("CNY");
        req.setAmount(amount);
        req.setAppid(properties.appId());
        req.setMchid(properties.merchantId());
        req.setDescription(context.description());
        req.setOutTradeNo(context.order().getOrderCode());
        req.setNotifyUrl(context.notifyUrl());
        var nativePayService = new NativePayService.Builder().config(config)
            .httpClient(httpClient(config)).build();
        // The code_url from the prepay response is returned as-is for the client to render as a QR
        // code.
        return Mono.fromCallable(() -> nativePayService.prepay(req))
            .subscribeOn(scheduler)
            .map(res -> {
                var nativePayPayload =
                    PaymentInitiateWechatPayPayload.WechatPayNativeResponse.builder()
                        .codeUrl(res.getCodeUrl())
                        .build();
                return PaymentInitiatePayload.builder()
                    .success(true)
                    .responseType(PaymentResponseType.QRCODE_URL)
                    .payload(PaymentInitiateGatewayPayload.builder()
                        .wechatPay(PaymentInitiateWechatPayPayload.builder()
                            .nativePay(nativePayPayload)
                            .build())
                        .build())
                    .build();
            })
            // Only an out_trade_no re-entry mismatch is reported as an unfinished payment;
            // any other ServiceException is rethrown as-is.
            .onErrorResume(ServiceException.class,
                error -> reentryMismatchOrRethrow(context.order().getOrderCode(), error));
    }

    private Mono<PaymentInitiatePayload> handleH5Pay(PaymentInitiateContext context, Config config,
        WechatPayProperties properties, ServerWebExchange exchange) {
        String clientIp;
        try {
            // requireClientIp throws instead of returning a Mono, so its failure is caught here
            // and handed back as Mono.error. Nothing is sent to WeChat Pay without an IP.
            clientIp = requireClientIp(exchange);
        } catch (BadRequestException exception) {
            return Mono.error(exception);
        }
        var request = buildH5PrepayRequest(context, properties, clientIp);
        var h5Service = new H5Service.Builder().config(config)
            .httpClient(httpClient(config)).build();
        return Mono.fromCallable(() -> h5Service.prepay(request))
            .subscribeOn(scheduler)
            .map(response -> h5Payload(appendRedirectUrl(response.getH5Url(),
                context.returnUrl())))
            // A re-entry mismatch is reported as an unfinished payment, an already paid order
            // is reconciled from the queried transaction, and any other ServiceException
            // becomes an H5 prepay failure.
            .onErrorResume(ServiceException.class, error -> {
                // This check runs before the already-paid test, so an INVALID_REQUEST carrying a
                // re-entry message never reaches the transaction query below.
                if (isOutTradeNoReentryMismatch(error.getErrorCode(), error.getErrorMessage())) {
                    return reentryMismatch(context.order().getOrderCode(), error);
                }
                if (!isAlreadyPaid(error.getErrorCode(), error.getErrorMessage())) {
                    log.warn("WeChat H5 prepay failed for order {}: code={}, message={}",
                        context.order().getOrderCode(), error.getErrorCode(),
                        error.getErrorMessage());
                    return Mono.error(new BadRequestException(
                        "problemDetail.ecommerce.wechatpay.h5PrepayFailed",
                        new Object[] {error.getErrorCode(), error.getErrorMessage()},
                        "WeChat H5 prepay failed", error));
                }
                log.info("WeChat H5 order {} is already paid; querying the transaction",
                    context.order().getOrderCode());
                // For an already-paid order the call does not fail. The transaction is queried by
                // order code and applied to the session, and the client gets a DIRECT payload with
                // no gateway data. If the query itself fails, that error is what the caller
                // receives.
                return queryTransaction(context.order().getOrderCode(), config, properties)
                    .doOnNext(transaction -> reconcileTransaction(context.session(), transaction))
                    .thenReturn(PaymentInitiatePayload.builder()
                        .success(true)
                        .responseType(PaymentResponseType.DIRECT)
                        .build());
            });
    }

    static com.wechat.pay.java.service.payments.h5.model.PrepayRequest buildH5PrepayRequest(
        PaymentInitiateContext context, WechatPayProperties properties, String clientIp) {
        // Builds the request without any network call. A null description becomes empty and is cut
        // to 127 code points. The app name is the external URL's host cut to 64, or store when
        // there is no host. The app URL is the full external URL cut to 128, and stays unset when
        // there is none.
        var request = new com.wechat.pay.java.service.payments.h5.model.PrepayRequest();
        var amount = new com.wechat.pay.java.service.payments.h5.model.Amount();
        amount.setTotal(context.amount().scaleByPowerOfTen(2).intValue());
        amount.setCurrency("CNY");
        request.setAmount(amount);
        request.setAppid(properties.appId());
        request.setMchid(properties.merchantId());
        request.setDescription(
            truncate(context.description() == null ? "" : context.description(),
                H5_DESCRIPTION_MAX));
        request.setOutTradeNo(context.order().getOrderCode());
        request.setNotifyUrl(context.notifyUrl());

        var h5Info = new H5Info();
        h5Info.setType(H5_SCENE_TYPE);
        h5Info.setAppName(h5AppName(context.externalUrl()));
        var appUrl = h5AppUrl(context.externalUrl());
        // app_url is set only when h5AppUrl returned text; a null external URL leaves the field
        // unset in the request.
        if (StringUtils.hasText(appUrl)) {
            h5Info.setAppUrl(appUrl);
        }
        var sceneInfo = new SceneInfo();
        sceneInfo.setPayerClientIp(clientIp);
        sceneInfo.setH5Info(h5Info);
        request.setSceneInfo(sceneInfo);
        return request;
    }

    /**
     * Appends the URL-encoded return URL as the redirect_url parameter of the H5 payment URL.
     * The H5 URL is returned unchanged when either URL is blank.
     */
    static String appendRedirectUrl(String h5Url, String returnUrl) {
        if (!StringUtils.hasText(h5Url) || !StringUtils.hasText(returnUrl)) {
            return h5Url;
        }
        // URLEncoder writes a space as +, so + is rewritten to %20; a literal + in the return URL
        // was already encoded as %2B and is unaffected. Example: the return URL /orders?id=a b
        // encodes to %2Forders%3Fid%3Da%20b.
        var encoded = URLEncoder.encode(returnUrl, StandardCharsets.UTF_8)
            .replace("+", "%20");
        // An H5 URL that already has a query string gets &, otherwise ? starts one, as in
        // h5Url?redirect_url=... for a URL without parameters.
        var separator = h5Url.contains("?") ? "&" : "?";
        return h5Url + separator + "redirect_url=" + encoded;
    }

    static boolean isAlreadyPaid(String errorCode, String errorMessage) {
        // The error code is matched exactly and case-sensitively; a match returns true without
        // inspecting the message.
        if ("ORDERPAID".equals(errorCode)) {
            return true;
        }
        // The "已支付" fallback depends on a localized message and is only consulted once the
        // error code above has failed to match.
        return StringUtils.hasText(errorMessage) && errorMessage.contains("已支付");
    }

    /**
     * Whether WeChat Pay rejected the request because the out_trade_no was already used with
     * different parameters. An INVALID_REQUEST error only counts when its message says so.
     */
    static boolean isOutTradeNoReentryMismatch(String errorCode, String errorMessage) {
        // Both the exact INVALID_REQUEST code and a non-blank message are required. Either of the
        // two localized fragments then suffices, so INVALID_REQUEST with any other message is
        // treated as an ordinary failure.
        if (!"INVALID_REQUEST".equals(errorCode) || !StringUtils.hasText(errorMessage)) {
            return false;
        }
        return errorMessage.contains("请求重入")
            || errorMessage.contains("参数与首次请求时不一致");
    }

    /**
     * Only a confirmed out_trade_no re-entry mismatch is translated into the user-facing
     * re-entry conflict; every other ServiceException is rethrown as-is.
     */
    private static Mono<PaymentInitiatePayload> reentryMismatchOrRethrow(
        String orderCode, ServiceException error) {
        // Used by the JSAPI and native flows. The H5 flow branches on its own because it also has
        // to handle the already-paid case.
        if (!isOutTradeNoReentryMismatch(error.getErrorCode(), error.getErrorMessage())) {
            return Mono.error(error);
        }
        return reentryMismatch(orderCode, error);
    }

    private static Mono<PaymentInitiatePayload> reentryMismatch(String orderCode,
        ServiceException error) {
        log.warn("WeChat Pay refused to replace an unfinished payment for order {}: "
                + "code={}, message={}",
            orderCode, error.getErrorCode(), error.getErrorMessage());
        var exception = new BadRequestException(
            "problemDetail.ecommerce.wechatpay.reentryMismatch",
            null,
            "This order already has an unfinished WeChat payment. Return to the original "
                + "page to finish it, or place a new order to pay here.",
            error);
        // The extra code property on the problem-detail body lets clients tell this conflict apart
        // from other bad requests without parsing the message text.
        exception.getBody().setProperty("code", "WECHAT_PAY_REENTRY");
        return Mono.error(exception);
    }

    // Limits in code points for the H5 request fields.
    static final int H5_DESCRIPTION_MAX = 127;
    static final int H5_APP_NAME_MAX = 64;

    static String truncate(String value, int maxCodePoints) {
        // Counts code points, not chars, so a surrogate pair such as an emoji is never split. With
        // a limit of 2, a string of two emoji plus a letter keeps both emoji, which is four chars.
        // Null and short values come back unchanged.
        if (value == null || value.codePointCount(0, value.length()) <= maxCodePoints) {
            return value;
        }
        return value.substring(0, value.offsetByCodePoints(0, maxCodePoints));
    }

    private static String h5AppName(URL externalUrl) {
        // Falls back to the fixed name store when there is no external URL or its host is blank.
        if (externalUrl != null && StringUtils.hasText(externalUrl.getHost())) {
            return truncate(externalUrl.getHost(), H5_APP_NAME_MAX);
        }
        return "store";
    }

    static final int H5_APP_URL_MAX = 128;
    static final String H5_SCENE_TYPE = "Wap";

    private static String h5AppUrl(URL externalUrl) {
        // A null result makes buildH5PrepayRequest leave app_url unset. Otherwise the whole URL,
        // including any path and query, is cut to 128 code points.
        if (externalUrl == null) {
            return null;
        }
        return truncate(externalUrl.toString(), H5_APP_URL_MAX);
    }

    private static PaymentInitiatePayload h5Payload(String h5Url) {
        // Wraps the H5 URL as a REDIRECT_URL payload. The URL may be null or blank if WeChat Pay
        // returned none, because appendRedirectUrl passes such values through.
        return PaymentInitiatePayload.builder()
            .success(true)
            .responseType(PaymentResponseType.REDIRECT_URL)
            .payload(PaymentInitiateGatewayPayload.builder()
                .wechatPay(PaymentInitiateWechatPayPayload.builder()
                    .h5(PaymentInitiateWechatPayPayload.WechatPayH5Response.builder()
                        .h5Url(h5Url)
                        .build())
                    .build())
                .build())
            .build();
    }

    @Override
    public Mono<Void> reconcilePayment(PaymentQueryContext context) {
        var order = context.order();
        log.debug("Reconciling WeChat Pay payment for order {}", order.getOrderCode());
        var settings = context.method().getConfig().getSettings();
        var properties = WechatPayProperties.fromSettings(settings);
        var config = computeConfig(properties);
        // Asks WeChat Pay for the order's current state instead of waiting for a notification. The
        // session is updated in place by reconcileTransaction and the Mono completes empty, so
        // callers read the new state from the session they passed in.
        return queryTransaction(order.getOrderCode(), config, properties)
            .doOnNext(transaction -> reconcileTransaction(context.session(), transaction))
            .then();
    }

    private Mono<Transaction> queryTransaction(String orderCode, Config config,
        WechatPayProperties properties) {
        // The query is keyed by out_trade_no and merchant ID and goes through the native pay
        // service. handleH5Pay also uses it for H5 orders that are already paid.
        var request = new QueryOrderByOutTradeNoRequest();
        request.setOutTradeNo(orderCode);
        request.setMchid(properties.merchantId());
        var nativePayService = new NativePayService.Builder().config(config)
            .httpClient(httpClient(config)).build();
        return Mono.fromCallable(() -> nativePayService.queryOrderByOutTradeNo(request))
            .subscribeOn(scheduler);
    }

    @Override
    public Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange) {
        // The body is read as a raw string because the SDK checks the signature over the exact
        // body text together with the Wechatpay-* headers.
        var request = ServerRequest.create(exchange, codecConfigurer.getReaders());
        return request.bodyToMono(String.class)
            .flatMap(bodyString -> {
                var signature = request.headers().firstHeader("Wechatpay-Signature");
                var timestamp = request.headers().firstHeader("Wechatpay-Timestamp");
                var nonce = request.headers().firstHeader("Wechatpay-Nonce");
                var serial = request.headers().firstHeader("Wechatpay-Serial");
                var signType = request.headers().firstHeader("Wechatpay-Signature-Type");

                var requestParam = new RequestParam.Builder()
                    .nonce(nonce)
                    .timestamp(timestamp)
                    .signature(signature)
                    .signType(signType)
                    .serialNumber(serial)
                    .body(bodyString)
                    .build();
                if (log.isDebugEnabled()) {
                    log.debug("WeChat Pay notification received: headers={}, body={}",
                        request.headers().asHttpHeaders(), bodyString);
                }

                var properties = WechatPayProperties.fromSettings(
                        context.method().getConfig().getSettings());
                var config = computeConfig(properties);
                // Both config types built by computeConfig implement NotificationConfig. The
                // parser uses it to check the signature and decrypt the resource into a
                // Transaction, and a failed check surfaces as an error from parse on the
                // scheduler.
                var parser = new NotificationParser((NotificationConfig) config);
                return Mono.fromCallable(() -> parser.parse(requestParam, Transaction.class))
                    .subscribeOn(scheduler);
            })
            .flatMap(transaction -> {
                // check whether the order and amount are valid
                var order = context.order();
                log.info("Received WeChat Pay notification for transaction {} for order {}",
                    transaction.getTransactionId(), order.getOrderCode());
                if (log.isDebugEnabled()) {
                    log.debug("Transaction details: {}", transaction);
                }
                // A verified notification is still rejected if it belongs to another order: the
                // callback context's order code must equal out_trade_no exactly.
                if (!Objects.equals(order.getOrderCode(), transaction.getOutTradeNo())) {
                    log.error("Order code mismatch: expected {}, but got {} from WeChat " +
                        "Pay notification.",
                        order.getOrderCode(), transaction.getOutTradeNo());
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.wechatpay.orderCodeMismatch",
                        new Object[] {order.getOrderCode(), transaction.getOutTradeNo()},
                        "Order code mismatch in WeChat Pay notification"));
                }
                // convert to cent for comparison
                var gotTotal = transaction.getAmount().getTotal();
                var session = context.session();
                // The session amount is converted the same way as in prepay: 12.34 becomes 1234
                // and is compared with the notification's total, which is already in cents.
                var expectedTotal = session.getAmount().scaleByPowerOfTen(2).intValue();
                if (!Objects.equals(gotTotal, expectedTotal)) {
                    log.error("Payment amount mismatch for order {}: expected {}, but got {} " +
                            "from WeChat Pay notification.", order.getOrderCode(), expectedTotal
                        , gotTotal);
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.wechatpay.amountMismatch",
                        new Object[] {order.getOrderCode(), expectedTotal, gotTotal},
                        "Payment amount mismatch in WeChat Pay notification"));
                }
                // The session is only updated after both checks pass, and the empty 200 response
                // then acknowledges the notification. Any error above leaves the session
                // untouched.
                reconcileTransaction(session, transaction);
                return ServerResponse.ok().build();
            });
    }

    @Override
    public Mono<Void> closePayment(PaymentSession session, PaymentMethod method) {
        // do nothing now
        return Mono.empty();
    }

    @Override
    public void onApplicationEvent(PaymentConfigChangedEvent event) {
        var paymentMethod = event.getPaymentMethod();
        if (Objects.equals(paymentMethod.getProvider(), this.getProvider())) {
            var settings = paymentMethod.getConfig().getSettings();
            var properties = WechatPayProperties.fromSettings(settings);
            // Returning null from computeIfPresent removes the entry atomically, so the next
            // computeConfig builds a fresh config from the settings it is given. Eviction uses the
            // merchant ID from the event's settings; an entry cached under any other ID stays in
            // place.
            configCache.computeIfPresent(properties.merchantId(), (merchantId, oldConfig) -> {
                // Only auto-certificate configs have an entry in the SDK's certificate service. It
                // is unregistered under the merchant ID and the RSA algorithm before the cache
                // entry is dropped; public-key configs need no such step.
                if (oldConfig instanceof RSAAutoCertificateConfig) {
                    AutoCertificateService.unregister(merchantId, "RSA");
                }
                // return null to remove the cache entry
                return null;
            });
        }
    }

    /**
     * Reconciles the payment session with the transaction information.
     * The session is only updated when its status is not already success.
     * The session status is set to {@link PaymentSessionStatus#SUCCESS} if the transaction
     * state is {@link Transaction.TradeStateEnum#SUCCESS}.
     * The session status is set to {@link PaymentSessionStatus#CANCELLED} if the transaction
     * state is {@link Transaction.TradeStateEnum#CLOSED}.
     *
     * @param session     payment session
     * @param transaction transaction
     */
    private void reconcileTransaction(PaymentSession session, Transaction transaction) {
        var tradeState = transaction.getTradeState();
        // Once a session is SUCCESS it is never changed again, so a later query or a repeated
        // notification cannot downgrade it or move its paid-at time. For any other status, the
        // gateway trade number and raw payload are overwritten even when the trade state, such as
        // NOTPAY, leaves the status as it is.
        if (!PaymentSessionStatus.SUCCESS.equals(session.getStatus())) {
            session.setGatewayTradeNo(transaction.getTransactionId());
            session.setGatewayNotifyPayload(transaction.toString());
            switch (tradeState) {
                case SUCCESS -> {
                    session.setStatus(PaymentSessionStatus.SUCCESS);
                    session.setPaidAt(clock.instant());
                }
                case CLOSED -> session.setStatus(PaymentSessionStatus.CANCELLED);
                default -> {
                    // do nothing
                }
            }
        }
    }

    /**
     * Public-key mode needs both public-key fields non-blank; otherwise an auto-certificate config
     * is built. Either way the result is cached per merchant ID, and a cache hit is returned
     * without checking the mode, so switching modes only takes effect after onApplicationEvent
     * evicts the entry.
     */
    private Config computeConfig(WechatPayProperties properties) {
        boolean hasPublicKey = StringUtils.hasText(properties.platformPublicKey());
        boolean hasPublicKeyId = StringUtils.hasText(properties.platformPublicKeyId());
        if (hasPublicKey && hasPublicKeyId) {
            // If the builder throws, computeIfAbsent records no mapping, so the next call tries
            // again. The wrapped IllegalArgumentException reaches the caller of computeConfig.
            return this.configCache.computeIfAbsent(properties.merchantId(),
                merchantId -> {
                    try {
                        return new RSAPublicKeyConfig.Builder()
                            .merchantId(merchantId)
                            .privateKey(properties.merchantPrivateKey())
                            .merchantSerialNumber(properties.merchantSerialNumber())
                            .apiV3Key(properties.apiV3Key())
                            .publicKey(properties.platformPublicKey())
                            .publicKeyId(properties.platformPublicKeyId())
                            .build();
                    } catch (Exception e) {
                        // 捕获并记录详细错误
                        log.error("Failed to create RSAPublicKeyConfig for merchant {}: {}",
                            merchantId, e.getMessage(), e);

                        // 缓存失败，下次可以重试
                        throw new IllegalArgumentException(
                            "Invalid platform public key for merchant " + merchantId +
                                ". Please check the PEM format.", e
                        );
                    }
                }
            );
        }
        // True when exactly one of the two public-key fields is set. In that case a warning is
        // logged and auto-certificate mode is used.
        if (hasPublicKey ^ hasPublicKeyId) {
            log.warn("Both platformPublicKey and platformPublicKeyId must be configured to enable "
                    + "public key mode for merchant {}. Falling back to auto-certificate mode.",
                properties.merchantId());
        }
        return this.configCache.computeIfAbsent(
            properties.merchantId(),
            merchantId -> new RSAAutoCertificateConfig.Builder()
                .merchantId(properties.merchantId())
                .privateKey(properties.merchantPrivateKey())
                .merchantSerialNumber(properties.merchantSerialNumber())
                .apiV3Key(properties.apiV3Key())
                .build()
        );
    }

    /**
     * The SDK's client, with each request's path sent to the API server of apiBaseUrl.
     */
    private HttpClient httpClient(Config config) {
        // HttpUrl.get throws IllegalArgumentException when apiBaseUrl is not a valid http or https
        // URL; the base URL is parsed again on every call.
        var base = HttpUrl.get(apiBaseUrl);
        var okHttpClient = new OkHttpClient.Builder()
            .addInterceptor(chain -> {
                // The SDK addresses its own host. This interceptor keeps the SDK's path and query
                // but takes scheme, host, port and any leading path from the base. Example: a base
                // path of /proxy and an SDK path of /v3/pay/transactions/h5 give
                // /proxy/v3/pay/transactions/h5, and a base with the root path leaves the path
                // unchanged. The leading slash is cut so the segments are appended, not doubled.
                var url = chain.request().url();
                var target = base.newBuilder()
                    .addEncodedPathSegments(url.encodedPath().substring(1))
                    .encodedQuery(url.encodedQuery())
                    .build();
                return chain.proceed(chain.request().newBuilder().url(target).build());
            })
            .build();
        // The SDK client signs requests with the given config and sends them through the OkHttp
        // client built above.
        return new DefaultHttpClientBuilder().config(config).okHttpClient(okHttpClient).build();
    }

    /**
     * Shuts down the SDK's automatic certificate service as a whole, which covers every merchant
     * registered in this process, not only the cached ones.
     */
    @Override
    public void destroy() throws Exception {
        // unregister all auto-certificate services
        AutoCertificateService.shutdown();
    }

    @Builder
    record WechatPayProperties(
        @NotBlank String appId,
        @NotBlank String merchantId,
        @NotBlank String merchantPrivateKey,
        @NotBlank String merchantSerialNumber,
        @NotBlank String apiV3Key,
        String platformPublicKey,
        String platformPublicKeyId
    ) {
        public static WechatPayProperties fromSettings(Map<String, Object> settings) {
            // Keys missing from the map give null. Every value is cast to String, so a non-string
            // value throws ClassCastException, and the map itself must not be null.
            return WechatPayProperties.builder()
                .appId((String) settings.get("appId"))
                .merchantId((String) settings.get("merchantId"))
                .merchantPrivateKey((String) settings.get("merchantPrivateKey"))
                .merchantSerialNumber((String) settings.get("merchantSerialNumber"))
                .apiV3Key((String) settings.get("apiV3Key"))
                .platformPublicKey((String) settings.get("platformPublicKey"))
                .platformPublicKeyId((String) settings.get("platformPublicKeyId"))
                .build();
        }
    }
}
