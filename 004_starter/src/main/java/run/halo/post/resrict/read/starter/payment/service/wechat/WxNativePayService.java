/*
 * Creates WeChat Pay Native orders and parses their notifies through the WeChat Pay Java SDK. The
 * constructor validates the properties and builds one RSAPublicKeyConfig from the merchant key and
 * WeChat Pay's public key. It gives the SDK's NativePayService an OkHttp client whose interceptor
 * moves every request onto the configured server through toServer. createPayOrder fills a
 * PrepayRequest and returns the code URL as the QR code. payNotify rebuilds the signed request
 * from the Wechatpay headers and the raw body, lets NotificationParser verify and decrypt it with
 * the same config, and maps the Transaction.
 */
package run.halo.post.resrict.read.starter.payment.service.wechat;

import com.wechat.pay.java.core.RSAPublicKeyConfig;
import com.wechat.pay.java.core.http.DefaultHttpClientBuilder;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.Amount;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest;
import com.wechat.pay.java.service.payments.nativepay.model.SceneInfo;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;

import run.halo.post.resrict.read.starter.payment.entity.request.PayOrderRequest;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.payment.entity.response.PayResultResponse;
import run.halo.post.resrict.read.starter.payment.properties.WechatPayProperties;
import run.halo.post.resrict.read.starter.payment.service.AbstractPayService;

/**
 * WeChat Pay v3 Native payment through the WeChat Pay SDK: the prepay gives the QR code URL, and
 * the notify is verified with WeChat Pay's public key and decrypted with the APIv3 key.
 */
public class WxNativePayService extends AbstractPayService {

    private final WechatPayProperties properties;

    /**
     * Shared by the HTTP client for request signing and by payNotify for notify verification.
     */
    private final RSAPublicKeyConfig config;

    private final NativePayService nativePayService;

    public WxNativePayService(WechatPayProperties properties) {
        // Fails with a 400 before any key is parsed when a setting is blank.
        properties.validate();
        this.properties = properties;
        this.config = new RSAPublicKeyConfig.Builder()
            .merchantId(properties.getMerchantId())
            .privateKey(properties.getMerchantPrivateKey())
            .merchantSerialNumber(properties.getMerchantSerialNumber())
            .publicKey(properties.getPlatformPublicKey())
            .publicKeyId(properties.getPlatformPublicKeyId())
            .apiV3Key(properties.getApiV3Key())
            .build();
        // The SDK names its server; each request is sent to the configured server instead.
        HttpUrl server = HttpUrl.get(properties.getServerUrl());
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .addInterceptor(chain -> chain.proceed(toServer(chain.request(), server)))
            .build();
        this.nativePayService = new NativePayService.Builder()
            .httpClient(new DefaultHttpClientBuilder().config(config).okHttpClient(okHttpClient).build())
            .build();
    }

    /**
     * Keeps the SDK's path and query but takes the scheme, host, port and base path from server:
     * path /a/b with a server path /p gives /p/a/b. substring(1) drops the leading slash, and a
     * trailing slash on the server path adds no empty segment.
     */
    static Request toServer(Request request, HttpUrl server) {
        HttpUrl url = server.newBuilder()
            .addEncodedPathSegments(request.url().encodedPath().substring(1))
            .encodedQuery(request.url().encodedQuery())
            .build();
        // Method, headers and body are kept; only the URL changes.
        return request.newBuilder().url(url).build();
    }

    @Override
    public PayOrderResponse createPayOrder(PayOrderRequest request) {
        PrepayRequest prepay = new PrepayRequest();
        prepay.setAppid(properties.getAppId());
        prepay.setMchid(properties.getMerchantId());
        prepay.setDescription(request.getDescription());
        prepay.setOutTradeNo(request.getOrderId());
        prepay.setNotifyUrl(properties.getNotifyUrl());
        // The expiry is written in ISO offset form at +08:00, cut to whole seconds, such as
        // HH:mm:ss+08:00.
        if (request.getExpiredAt() != null) {
            prepay.setTimeExpire(DateTimeFormatter.ISO_OFFSET_DATE_TIME
                .format(request.getExpiredAt().atZone(CHINA).toOffsetDateTime().withNano(0)));
        }
        Amount amount = new Amount();
        // The total stays in fen, WeChat Pay's own unit, so unlike the other providers no
        // conversion is needed.
        amount.setTotal(request.getAmount());
        amount.setCurrency("CNY");
        prepay.setAmount(amount);
        // Scene info is sent only when a client IP is known.
        if (StringUtils.hasText(request.getClientIp())) {
            SceneInfo sceneInfo = new SceneInfo();
            sceneInfo.setPayerClientIp(request.getClientIp());
            prepay.setSceneInfo(sceneInfo);
        }
        // The code URL goes back as qrCode; there is no form page.
        return new PayOrderResponse(nativePayService.prepay(prepay).getCodeUrl(), null);
    }

    @Override
    public PayResultResponse payNotify(String body, ServerRequest request) {
        var headers = request.headers();
        // A missing signature-type header falls back to the config's own sign type.
        String signType = headers.firstHeader("Wechatpay-Signature-Type");
        // The four Wechatpay headers and the body exactly as received are what the signature
        // covers, so a re-serialized body would fail verification.
        RequestParam param = new RequestParam.Builder()
            .serialNumber(headers.firstHeader("Wechatpay-Serial"))
            .nonce(headers.firstHeader("Wechatpay-Nonce"))
            .signature(headers.firstHeader("Wechatpay-Signature"))
            .timestamp(headers.firstHeader("Wechatpay-Timestamp"))
            .signType(signType == null ? config.getSignType() : signType)
            .body(body)
            .build();
        // Verifies the signature and decrypts the resource with the APIv3 key; the SDK throws if
        // either step fails.
        Transaction transaction = new NotificationParser(config).parse(param, Transaction.class);
        // A null success_time gives a null successInstant; otherwise it is parsed as an offset
        // date-time.
        String successTime = transaction.getSuccessTime();
        // Only trade state SUCCESS counts as paid; status holds the state's string form, and
        // payAmount is already in fen.
        return PayResultResponse.builder()
            .success(transaction.getTradeState() == Transaction.TradeStateEnum.SUCCESS)
            .status(String.valueOf(transaction.getTradeState()))
            .outTradeNo(transaction.getOutTradeNo())
            .payAmount(transaction.getAmount().getTotal())
            .transactionId(transaction.getTransactionId())
            .successInstant(successTime == null ? null : OffsetDateTime.parse(successTime).toInstant())
            .build();
    }
}
