/*
 * Declares the shop operations used by the routers: reading and updating the shop configuration,
 * reading shop info, checking whether the shop is disabled, and supplying a handler filter for
 * routes.
 */
package run.halo.app.ecommerce.service;

import org.springframework.web.reactive.function.server.HandlerFilterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ShopInfo;
import run.halo.app.ecommerce.model.ShopSetting;

public interface ShopService {
    Mono<ShopSetting> updateShopConfig(ShopSetting shopSetting);

    Mono<ShopSetting> getShopConfig();

    Mono<ShopInfo> getShopInfo();

    /**
     * This check is asynchronous: the result arrives as a Mono of Boolean.
     */
    Mono<Boolean> isShopDisabled();

    HandlerFilterFunction<ServerResponse, ServerResponse> shopDisabledFilter();
}
