/*
 * Exposes the plugin's routes under the anonymous.post.restrict.halo.run/v1alpha1 API group: the
 * WeChat official-account handshake and message replies, checks of account and answer codes,
 * payment provider callbacks, and an HTML page that shows a payment form. Each route hands its
 * work to AnonymousService or PayOrderRecordService. The only logic kept here is the payment page,
 * which turns a form-type payment response into a full HTML document. The personal-center endpoint
 * sends clients to that page when a provider returns a form.
 */
package run.halo.post.resrict.read.starter.endpoint.anonymous;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.PATH;
import static io.swagger.v3.oas.annotations.enums.ParameterIn.QUERY;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.service.AnonymousService;
import run.halo.post.resrict.read.starter.service.PayOrderRecordService;
import run.halo.post.resrict.read.starter.utils.IpAddressUtils;

/**
 * 匿名访问端点
 */
@Component
@AllArgsConstructor
public class AnonymousEndpoint implements CustomEndpoint {
    /**
     * Handles the WeChat and answer-code routes.
     */
    private final AnonymousService service;
    /**
     * Handles payment callbacks and builds the payment content that the payment page renders.
     */
    private final PayOrderRecordService recordService;
    /**
     * Swagger tag that groups all these operations in the generated API docs.
     */
    private static final String tag = "anonymous.post.restrict.halo.run/v1alpha1/RestrictedReading";

    @Override
    public GroupVersion groupVersion() {
        // This group and version form the path prefix of every route below. UcEndpoint builds
        // links to the payment page with this same prefix, so the two must change together.
        return GroupVersion.parseAPIVersion("anonymous.post.restrict.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // GET and POST on one path can share a handler or split. /wechat/mp/connect splits into
        // verification on GET and message reply on POST. /payment/-/{name} sends both verbs to
        // paymentNotify, so a provider callback is accepted whichever method it uses, and name
        // selects the provider.
        return SpringdocRouteBuilder.route()
                // 校验公众号链接
                .GET("/wechat/mp/connect",
                        service::verifyMpConnect,
                        builder -> builder.operationId("VerifyWechatMpConnect")
                                .tag(tag)
                                .description("校验微信公众号链接")
                )
                // 回复公众号消息
                .POST("/wechat/mp/connect",
                        service::replyMpMessage,
                        builder -> builder.operationId("ReplyWechatMpMessage")
                                .tag(tag)
                                .description("回复微信公众号消息")
                )
                .GET("/wechat/mp/setting",
                        service::getQrSetting,
                        builder -> builder.operationId("GetWechatMpSetting")
                                .tag(tag)
                                .description("获取微信公众号扫码配置信息")
                )
                .POST("/wechat/mp/verify",
                        service::verifyMpWord,
                        builder -> builder.operationId("VerifyWechatMpWord")
                                .tag(tag)
                                .description("校验公众号验证码")
                )
                .POST("/answer/-/verify",
                        service::verifyWord,
                        builder -> builder.operationId("VerifyAnswerWord")
                                .tag(tag)
                                .description("校验口令验证码")
                )
                .GET("/payment/-/{name}",
                        recordService::paymentNotify,
                        builder -> builder.operationId("NotifyByPayProviderGet")
                                .tag(tag)
                                .description("支付提供商回调")
                                .parameter(parameterBuilder()
                                        .required(true)
                                        .name("name")
                                        .in(ParameterIn.PATH)
                                        .description("支付方式"))
                )
                .POST("/payment/-/{name}",
                        recordService::paymentNotify,
                        builder -> builder.operationId("NotifyByPayProvider")
                                .tag(tag)
                                .description("支付提供商回调")
                                .parameter(parameterBuilder()
                                        .required(true)
                                        .name("name")
                                        .in(ParameterIn.PATH)
                                        .description("支付方式"))
                )
                .GET("/payorderrecords/{name}/payment/{provider}", request -> {
                    // The record name and provider come from the path, and the route pattern
                    // requires both.
                    String name = request.pathVariable("name");
                    String provider = request.pathVariable("provider");
                    // payType is optional; when the query parameter is absent it is passed on as
                    // null.
                    String payType = request.queryParam("payType").orElse(null);
                    // firstHeader yields null when the User-Agent header is missing, and that null
                    // is passed along unchanged.
                    String userAgent = request.headers().firstHeader(HttpHeaders.USER_AGENT);
                    // IpAddressUtils resolves the client address from the request, and it is
                    // forwarded to qrCodeByPayment together with the user agent.
                    String clientIp = IpAddressUtils.getClientIp(request);
                    return recordService.qrCodeByPayment(name, provider, payType, userAgent, clientIp)
                            .flatMap(resp -> {
                                // Only form-type payments are served here. hasText is false for
                                // null, empty or blank content, and such a response gets status
                                // 400 with a message instead of a page.
                                if (StringUtils.hasText(resp.getHtmlContent())) {
                                    // 表单类型
                                    String html = "<html><body>" + resp.getHtmlContent() + "</body></html>";
                                    // Wraps the provider's form fragment in minimal html and body
                                    // tags and marks it no-cache, so a reload asks for fresh
                                    // payment content rather than reusing a stored form.
                                    return ServerResponse.ok()
                                            .contentType(MediaType.TEXT_HTML)
                                            .cacheControl(CacheControl.noCache())
                                            .bodyValue(html);
                                }
                                return ServerResponse.badRequest().bodyValue("支付信息异常");
                            });
                },
                builder -> builder.operationId("GetV1alpha1PayOrderRecordPayment")
                        .tag(tag)
                        .description("获取支付信息")
                        .parameter(
                                parameterBuilder()
                                        .description("记录ID")
                                        .in(PATH)
                                        .required(true)
                                        .name("name")
                        )
                        .parameter(
                                parameterBuilder()
                                        .description("支付提供商")
                                        .in(PATH)
                                        .required(true)
                                        .name("provider")
                        )
                        .parameter(
                                parameterBuilder()
                                        .description("易支付类型")
                                        .in(QUERY)
                                        .required(false)
                                        .name("payType")
                        )
                        .response(
                                responseBuilder()
                                        .implementation(PayOrderResponse.class)
                        )
        ).build();
    }
}
