/*
 * Keeps the latest push settings in memory. It reads the "push" group from SettingFetcher once at
 * construction and again on every plugin config update event, and hands that snapshot to callers
 * such as the quota endpoint and the cleanup job. Any read or mapping failure falls back to an
 * all-default PushConfig.
 */
package run.halo.seo.tools.push;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.SettingFetcher;

@Slf4j
@Component
public class PushConfigStore {

    private static final String CONFIG_GROUP = "push";

    private final SettingFetcher settingFetcher;

    /**
     * Volatile so that a snapshot replaced by the event listener is seen by other threads without
     * locking; it holds defaults until the constructor's first refresh assigns it.
     */
    private volatile PushConfig cachedConfig = new PushConfig();

    public PushConfigStore(SettingFetcher settingFetcher) {
        this.settingFetcher = settingFetcher;
        refreshConfig();
    }

    public PushConfig getConfig() {
        return cachedConfig;
    }

    @EventListener(PluginConfigUpdatedEvent.class)
    public void onPluginConfigChanged(PluginConfigUpdatedEvent event) {
        refreshConfig();
    }

    /**
     * Always swaps in a whole new object rather than mutating the old one, so readers never see a
     * half-updated config. An absent group, a JSON null and a thrown exception all end with
     * default settings, where every service is disabled and its block is null.
     */
    private void refreshConfig() {
        try {
            JsonNode node = settingFetcher.get(CONFIG_GROUP);
            if (node == null || node.isMissingNode() || node.isNull()) {
                cachedConfig = new PushConfig();
                return;
            }
            cachedConfig = JsonUtils.mapper().treeToValue(node, PushConfig.class);
        } catch (Exception e) {
            log.warn("Failed to refresh push config, using default", e);
            cachedConfig = new PushConfig();
        }
    }
}
