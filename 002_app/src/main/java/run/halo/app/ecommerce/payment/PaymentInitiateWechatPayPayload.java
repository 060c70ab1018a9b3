package run.halo.app.ecommerce.payment;

import lombok.Builder;

/**
 * WeChat Pay's answer: the mini program's payment parameters (JSAPI), the QR code URL (Native) or
 * the mobile browser's payment page (H5).
 */
@Builder
public record PaymentInitiateWechatPayPayload(
    WechatPayJsapiResponse jsapi,
    WechatPayNativeResponse nativePay,
    WechatPayH5Response h5
) {

    @Builder
    public record WechatPayJsapiResponse(String timeStamp, String nonceStr, String packageValue,
                                         String paySign, String signType) {
    }

    @Builder
    public record WechatPayNativeResponse(String codeUrl) {
    }

    @Builder
    public record WechatPayH5Response(String h5Url) {
    }
}
