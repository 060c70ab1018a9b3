/*
 * Reports whether this plugin is licensed by reading the store app-id annotation on the plugin's
 * own Plugin extension. A missing or blank app id counts as licensed. Otherwise LicenseUtils
 * decides, off the calling thread. A missing plugin or any error yields false instead of failing
 * the caller.
 */
package run.halo.post.resrict.read.starter.service.impl;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.PluginContext;
import run.halo.post.resrict.read.starter.service.LicenseService;
import run.halo.post.resrict.read.starter.utils.LicenseUtils;

@Slf4j
@Service
@AllArgsConstructor
public class LicenseServiceImpl implements LicenseService {

    private static final String APP_ID_ANNOTATION = "store.halo.run/app-id";

    private final ReactiveExtensionClient client;

    private final PluginContext pluginContext;

    @Override
    public Mono<Boolean> isLicensed() {
        return client.fetch(Plugin.class, pluginContext.getName())
            .flatMap(plugin -> {
                String appId = MetadataUtil.nullSafeAnnotations(plugin).get(APP_ID_ANNOTATION);
                // Plugins without a store app id need no license.
                if (!StringUtils.hasText(appId)) {
                    return Mono.just(true);
                }
                // The check is wrapped in fromCallable and moved to the bounded-elastic scheduler,
                // so it runs only on subscription and never on the caller's thread.
                return Mono.fromCallable(() -> LicenseUtils.hasLicensed(appId))
                    .subscribeOn(Schedulers.boundedElastic());
            })
            .defaultIfEmpty(false)
            .onErrorResume(e -> {
                log.warn("Failed to resolve license status for plugin '{}'.", pluginContext.getName(), e);
                return Mono.just(false);
            });
    }
}
