/*
 * Serves the console API for payment provider settings. It offers list, get, create, update and
 * delete, each delegating to the settings service. The list route passes a
 * PayProviderSettingQuery. From that query the service can read page and size, parsed by the pay
 * order endpoint's intParam, a provider filter and an oldest-first order. Get and delete turn an
 * empty service result into a 404 built by notFound.
 */
package run.halo.post.resrict.read.starter.endpoint.console;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.PATH;
import static io.swagger.v3.oas.annotations.enums.ParameterIn.QUERY;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import java.util.Comparator;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.service.PayProviderSettingService;

/**
 * Console endpoint for the payment provider settings, one per provider type.
 */
@Component
@RequiredArgsConstructor
public class PayProviderSettingConsoleEndpoint implements CustomEndpoint {
    /**
     * Groups these operations under one tag in the generated API docs.
     */
    private static final String tag = "console.post.restrict.halo.run/v1alpha1/PayProviderSetting";
    private final PayProviderSettingService settingService;

    @Override
    public GroupVersion groupVersion() {
        // The API group and version these routes are registered under.
        return GroupVersion.parseAPIVersion("console.post.restrict.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Get and delete map an empty Mono to a 404 through a supplier, so the exception is only
        // built when nothing was found. Create and update have no such mapping, so an empty result
        // from the service ends without a response body being written. Update takes the name from
        // the path and writes it into the body's metadata before calling the service. The path
        // therefore decides which setting changes, and a body without a metadata object fails with
        // NullPointerException at setName.
        return SpringdocRouteBuilder.route()
            .GET("/payprovidersettings", request -> settingService.search(new PayProviderSettingQuery(request))
                    .flatMap(result -> ServerResponse.ok().bodyValue(result)),
                builder -> builder.operationId("ListV1alpha1PayProviderSetting")
                    .tag(tag)
                    .description("查询支付提供商设置")
                    .parameter(parameterBuilder().in(QUERY).name("page").implementation(Integer.class))
                    .parameter(parameterBuilder().in(QUERY).name("size").implementation(Integer.class))
                    .parameter(parameterBuilder().in(QUERY).name("provider")
                        .description("wechat, alipay or easypay"))
                    .response(responseBuilder().implementation(ListResult.class))
            )
            .GET("/payprovidersettings/{name}", request -> settingService.get(request.pathVariable("name"))
                    .switchIfEmpty(Mono.error(() -> notFound(request)))
                    .flatMap(setting -> ServerResponse.ok().bodyValue(setting)),
                builder -> builder.operationId("GetV1alpha1PayProviderSetting")
                    .tag(tag)
                    .parameter(parameterBuilder().in(PATH).required(true).name("name"))
                    .response(responseBuilder().implementation(PayProviderSetting.class))
            )
            .POST("/payprovidersettings", request -> request.bodyToMono(PayProviderSetting.class)
                    .flatMap(settingService::create)
                    .flatMap(setting -> ServerResponse.ok().bodyValue(setting)),
                builder -> builder.operationId("CreateV1alpha1PayProviderSetting")
                    .tag(tag)
                    .requestBody(requestBodyBuilder().required(true).implementation(PayProviderSetting.class))
                    .response(responseBuilder().implementation(PayProviderSetting.class))
            )
            .PUT("/payprovidersettings/{name}", request -> request.bodyToMono(PayProviderSetting.class)
                    .doOnNext(setting -> setting.getMetadata().setName(request.pathVariable("name")))
                    .flatMap(settingService::update)
                    .flatMap(setting -> ServerResponse.ok().bodyValue(setting)),
                builder -> builder.operationId("UpdateV1alpha1PayProviderSetting")
                    .tag(tag)
                    .parameter(parameterBuilder().in(PATH).required(true).name("name"))
                    .requestBody(requestBodyBuilder().required(true).implementation(PayProviderSetting.class))
                    .response(responseBuilder().implementation(PayProviderSetting.class))
            )
            .DELETE("/payprovidersettings/{name}", request -> settingService.delete(request.pathVariable("name"))
                    .switchIfEmpty(Mono.error(() -> notFound(request)))
                    .flatMap(setting -> ServerResponse.ok().bodyValue(setting)),
                builder -> builder.operationId("DeleteV1alpha1PayProviderSetting")
                    .tag(tag)
                    .parameter(parameterBuilder().in(PATH).required(true).name("name"))
                    .response(responseBuilder().implementation(PayProviderSetting.class))
            )
            .build();
    }

    /**
     * Names the missing setting from the path; for /payprovidersettings/foo the reason reads
     * "PayProviderSetting foo not found".
     */
    private static ResponseStatusException notFound(ServerRequest request) {
        return new ResponseStatusException(HttpStatus.NOT_FOUND,
            "PayProviderSetting " + request.pathVariable("name") + " not found");
    }

    /**
     * The list's query parameters: page (1-based, default 1), size (default 10, 0 = all) and
     * provider; oldest first.
     */
    public static class PayProviderSettingQuery {
        /**
         * Parameters are read from the request on every getter call.
         */
        private final ServerRequest request;

        public PayProviderSettingQuery(ServerRequest request) {
            this.request = request;
        }

        public int getPage() {
            // Shares the pay order endpoint's parsing: blank or missing gives the default, and
            // non-numeric text throws.
            return PayOrderRecordConsoleEndpoint.intParam(request, "page", 1);
        }

        public int getSize() {
            return PayOrderRecordConsoleEndpoint.intParam(request, "size", 10);
        }

        public Predicate<PayProviderSetting> toPredicate() {
            // The provider match is exact and case-sensitive, so provider=wechat does not match
            // WeChat. A blank parameter disables the filter, and a null provider compares as
            // "null".
            String provider = request.queryParam("provider").filter(StringUtils::hasText).orElse(null);
            return setting -> provider == null
                || String.valueOf(setting.getSpec().getProvider()).equals(provider);
        }

        public Comparator<PayProviderSetting> toComparator() {
            // Oldest first by creation time, the reverse of the pay order search, with settings
            // lacking a timestamp placed last.
            return Comparator.comparing(
                (PayProviderSetting setting) -> setting.getMetadata().getCreationTimestamp(),
                Comparator.nullsLast(Comparator.naturalOrder()));
        }
    }
}
