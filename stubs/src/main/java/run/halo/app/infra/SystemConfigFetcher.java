// Stand-in for the host's system settings fetcher: a group of the system settings is the JSON held
// under that key in ConfigMap "system", else in ConfigMap "system-default".
package run.halo.app.infra;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import reactor.core.publisher.Mono;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;

@Component
public class SystemConfigFetcher {

    private final ReactiveExtensionClient client;

    public SystemConfigFetcher(ReactiveExtensionClient client) {
        this.client = client;
    }

    public <T> Mono<T> fetch(String group, Class<T> type) {
        return groupJson("system", group)
            .switchIfEmpty(Mono.defer(() -> groupJson("system-default", group)))
            .map(json -> {
                try {
                    return JsonUtils.mapper().readValue(json, type);
                } catch (Exception e) {
                    throw new IllegalStateException("Invalid system setting group " + group, e);
                }
            });
    }

    private Mono<String> groupJson(String configMapName, String group) {
        return client.fetch(ConfigMap.class, configMapName)
            .mapNotNull(configMap -> configMap.getData() == null ? null
                : configMap.getData().get(group))
            .filter(StringUtils::hasText);
    }
}
