/*
 * Serves two read-only GET endpoints that return the shop configuration and the shop info, both
 * fetched through ShopService. endpoint() registers each route with its handler and springdoc
 * metadata (operation id, tag, JSON response type). groupVersion() supplies the API group and
 * version these routes belong to. Each handler turns the service's Mono into a 200 JSON response.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.ShopInfo;
import run.halo.app.ecommerce.model.ShopSetting;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.extension.GroupVersion;

/**
 * As a Spring component implementing CustomEndpoint, this class is picked up as a bean; its routes
 * are tied to the group and version returned below.
 */
@Component
@RequiredArgsConstructor
public class EcommerceConfigUcRouter implements CustomEndpoint {
    private final ShopService shopService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // One tag value is shared so both operations are grouped together in the generated API
        // docs.
        final var tag = "EcommerceConfigV1alpha1Uc";
        return SpringdocRouteBuilder.route()
                .GET("/ecommerceconfigs/shop", this::getShopConfig,
                        builder -> builder.operationId("getPublicShopConfig")
                                .description("Get public shop config")
                                .tag(tag)
                                .response(responseBuilder()
                                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE))
                                        .implementation(ShopSetting.class))
                )
                .GET("/ecommerceconfigs/shop-info", this::getShopInfo,
                        builder -> builder.operationId("getPublicShopInfo")
                                .description("Get public shop info")
                                .tag(tag)
                                .response(responseBuilder()
                                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE))
                                        .implementation(ShopInfo.class)
                                )
                )

                .build();
    }

    /**
     * Each setting is converted with toUcResponse before it is written, whereas getShopInfo writes
     * the service's value unchanged.
     */
    private Mono<ServerResponse> getShopConfig(ServerRequest request) {
        return this.shopService.getShopConfig()
                .map(ShopSetting::toUcResponse)
                .flatMap(shopConfig -> ServerResponse.ok().bodyValue(shopConfig));
    }

    private Mono<ServerResponse> getShopInfo(ServerRequest request) {
        return this.shopService.getShopInfo()
                .flatMap(shopInfo -> ServerResponse.ok().bodyValue(shopInfo));
    }

    @Override
    public GroupVersion groupVersion() {
        // The string is parsed into its group part and its v1alpha1 version part.
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }
}
