/*
 * Serves the personal-center routes under uc.post.restrict.halo.run/v1alpha1 for paid reading:
 * creating and fetching pay order records, listing payment provider settings, and getting the
 * payment content for a record. Record and setting work is delegated to PayOrderRecordService and
 * PayProviderSettingService. The usual order is to list providers, create a record, then request
 * its payment with the record name and the chosen provider. When the payment comes back as an HTML
 * form, the response is rewritten to carry a link to the anonymous payment page, built from this
 * request's own scheme, host and port.
 */
package run.halo.post.resrict.read.starter.endpoint.uc;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.PATH;
import static io.swagger.v3.oas.annotations.enums.ParameterIn.QUERY;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import java.net.URI;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.post.resrict.read.starter.entity.request.PayRecordRequest;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.service.PayOrderRecordService;
import run.halo.post.resrict.read.starter.service.PayProviderSettingService;
import run.halo.post.resrict.read.starter.utils.IpAddressUtils;

/**
 * 个人中心端点
 */
@Component
public class UcEndpoint implements CustomEndpoint {
    /**
     * Creates and reads pay order records and builds the payment content for a record.
     */
    private final PayOrderRecordService recordService;
    /**
     * Supplies the list of payment provider settings.
     */
    private final PayProviderSettingService settingService;
    private static final String tag = "uc.post.restrict.halo.run/v1alpha1/RestrictedReading";

    /**
     * Spring injects both services through this single constructor, since the class is a
     * component.
     */
    public UcEndpoint(PayOrderRecordService recordService, PayProviderSettingService settingService) {
        this.recordService = recordService;
        this.settingService = settingService;
    }

    @Override
    public GroupVersion groupVersion() {
        // Prefix for every route below.
        return GroupVersion.parseAPIVersion("uc.post.restrict.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
                // 创建 付费记录
                .POST("/payorderrecords", request -> {
                            // The request body is decoded into PayRecordRequest and passed to
                            // create, and whatever create returns is sent back with status 200.
                            return request.bodyToMono(PayRecordRequest.class)
                                    .flatMap(recordService::create)
                                    .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                        },
                        builder -> builder.operationId("CreateV1alpha1PayOrderRecord")
                                .tag(tag)
                                .description("创建付费阅读记录")
                                .requestBody(requestBodyBuilder().required(true).implementation(PayRecordRequest.class))
                                .response(responseBuilder().implementation(PayRecordRequest.class))
                )
                .GET("/payorderrecords/{name}", request -> {
                    // Looks up one record by the name from the path and answers 200 with it.
                    String name = request.pathVariable("name");
                    return recordService.get(name)
                            .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                }, builder -> builder.operationId("GetV1alpha1PayOrderRecord")
                        .tag(tag)
                        .description("查询付费记录")
                        .parameter(parameterBuilder().description("记录ID").required(true).name("name"))
                        .response(responseBuilder().implementation(PayRecordRequest.class))
                )
                .GET("/payprovidersettings", request -> settingService.list()
                        .flatMap(resp -> ServerResponse.ok().bodyValue(resp)),
                    builder -> builder.operationId("SearchV1alpha1PayProviderSetting")
                            .tag(tag)
                            .description("获取可用的支付提供商")
                )
                .GET("/payorderrecords/{name}/payment/{provider}", request -> {
                    // Same inputs as the anonymous payment route: path name and provider, payType
                    // as null when absent, User-Agent as null when missing, and the client IP from
                    // IpAddressUtils.
                    String name = request.pathVariable("name");
                    String provider = request.pathVariable("provider");
                    String payType = request.queryParam("payType").orElse(null);
                    String userAgent = request.headers().firstHeader(HttpHeaders.USER_AGENT);
                    String clientIp = IpAddressUtils.getClientIp(request);
                    return recordService.qrCodeByPayment(name, provider, payType, userAgent, clientIp)
                            .flatMap(resp -> {
                                // Form content is not sent on this route. Instead the client gets
                                // a link to the anonymous route at the same relative path, which
                                // calls qrCodeByPayment again and serves the form as an HTML page.
                                if (StringUtils.hasText(resp.getHtmlContent())) {
                                    // 表单类型：改为返回匿名支付页面地址
                                    String url = getBaseUrl(request);
                                    resp.setQrCode(url + "/apis/anonymous.post.restrict.halo.run/v1alpha1/payorderrecords/" + name + "/payment/" + provider
                                            + (payType == null ? "" : "?payType=" + payType));
                                    // The HTML is cleared so that the client receives only the
                                    // link, carried in the qrCode field.
                                    resp.setHtmlContent(null);
                                    return ServerResponse.ok().bodyValue(resp);
                                }
                                // Responses without form content are returned unchanged.
                                return ServerResponse.ok().bodyValue(resp);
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
                )
        .build();
    }

    // 获取本地服务地址的方法
    static String getBaseUrl(ServerRequest request) {
        URI uri = request.uri();
        String scheme = uri.getScheme();
        String host = uri.getHost();
        int port = uri.getPort();
        if (port == 80 || port == 443 || port == -1) {
            return scheme + "://" + host;
        } else {
            return scheme + "://" + host + ":" + port;
        }
    }

}
