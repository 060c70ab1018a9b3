// The host's setting fetchers for one plugin: each group of the plugin's setting ConfigMap is a
// JSON string under the group's key.
package run.halo.launcher;

import com.fasterxml.jackson.databind.JsonNode;
import reactor.core.publisher.Mono;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.plugin.SettingFetcher;

class ConfigMapSettingFetcher implements ReactiveSettingFetcher, SettingFetcher {

    private final ReactiveExtensionClient client;

    private final String configMapName;

    ConfigMapSettingFetcher(ReactiveExtensionClient client, String configMapName) {
        this.client = client;
        this.configMapName = configMapName;
    }

    private Mono<JsonNode> group(String group) {
        if (configMapName == null) {
            return Mono.empty();
        }
        return client.fetch(ConfigMap.class, configMapName)
            .mapNotNull(configMap -> configMap.getData() == null ? null
                : configMap.getData().get(group))
            .map(json -> {
                try {
                    return JsonUtils.mapper().readTree(json);
                } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                    throw new IllegalStateException("Setting group " + group
                        + " is not JSON", e);
                }
            });
    }

    @Override
    public <T> Mono<T> fetch(String group, Class<T> clazz) {
        return group(group).map(node -> JsonUtils.mapper().convertValue(node, clazz));
    }

    @Override
    public JsonNode get(String group) {
        return group(group).blockOptional().orElseGet(JsonUtils.mapper()::createObjectNode);
    }
}
