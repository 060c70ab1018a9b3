/*
 * Reads and writes the shop settings kept as a JSON string under the shop group key of the system
 * ConfigMap. updateShopConfig merges the given settings into that JSON, saves the ConfigMap
 * through the extension client, then reads the settings back through SystemConfigFetcher. Reads
 * fall back to the default settings when the group is absent. isShopDisabled feeds both
 * getShopInfo and the handler filter, which answers 403 while the shop is switched off.
 */
package run.halo.app.ecommerce.service;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.server.HandlerFilterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ShopInfo;
import run.halo.app.ecommerce.model.ShopSetting;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Shop settings are the "shop" group of the system settings. Beside the ShopSetting fields the
 * group holds "enabled"; the shop is disabled only when it is false.
 */
@Service
@RequiredArgsConstructor
class ShopServiceImpl implements ShopService {

    private static final String SYSTEM_CONFIG_MAP = "system";

    private final SystemConfigFetcher systemConfigFetcher;

    private final ReactiveExtensionClient client;

    /**
     * Reads only the enabled key of the group; a null or missing value leaves the shop open.
     */
    record ShopSwitch(Boolean enabled) {
    }

    @Override
    public Mono<ShopSetting> updateShopConfig(ShopSetting shopSetting) {
        return client.get(ConfigMap.class, SYSTEM_CONFIG_MAP)
            .flatMap(configMap -> {
                // Works on a copy, so a null or unmodifiable stored map can still be edited.
                var data = configMap.getData() == null ? new HashMap<String, String>()
                    : new HashMap<>(configMap.getData());
                try {
                    var group = data.get(ShopSetting.GROUP) == null
                        ? JsonUtils.mapper().createObjectNode()
                        : (ObjectNode) JsonUtils.mapper().readTree(data.get(ShopSetting.GROUP));
                    // setAll replaces the ShopSetting keys but keeps the keys ShopSetting lacks,
                    // such as enabled, so saving settings leaves the shop switch as it was.
                    group.setAll((ObjectNode) JsonUtils.mapper().valueToTree(shopSetting));
                    data.put(ShopSetting.GROUP, JsonUtils.mapper().writeValueAsString(group));
                } catch (Exception e) {
                    return Mono.error(e);
                }
                configMap.setData(data);
                return client.update(configMap);
            })
            .then(getShopConfig());
    }

    @Override
    public Mono<ShopSetting> getShopConfig() {
        return systemConfigFetcher.fetch(ShopSetting.GROUP, ShopSetting.class)
            .defaultIfEmpty(ShopSetting.defaultSetting());
    }

    @Override
    public Mono<ShopInfo> getShopInfo() {
        // The subscription menu is on unless the setting is explicitly false; null counts as on.
        return isShopDisabled().zipWith(getShopConfig(), (disabled, setting) -> new ShopInfo(
            !disabled, !Boolean.FALSE.equals(setting.getSubscriptionMenuEnabled())));
    }

    @Override
    public Mono<Boolean> isShopDisabled() {
        return systemConfigFetcher.fetch(ShopSetting.GROUP, ShopSwitch.class)
            .map(shopSwitch -> Boolean.FALSE.equals(shopSwitch.enabled()))
            .defaultIfEmpty(false);
    }

    @Override
    public HandlerFilterFunction<ServerResponse, ServerResponse> shopDisabledFilter() {
        return (request, next) -> isShopDisabled().flatMap(disabled -> disabled
            ? Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "The shop is disabled."))
            : next.handle(request));
    }
}
