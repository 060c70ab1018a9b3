// Stand-in for the host's notifier settings store: the sender config of a notifier is the JSON
// held under the notifier's key in ConfigMap "notifier-sender-config".
package run.halo.app.notification;

import com.fasterxml.jackson.databind.JsonNode;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import reactor.core.publisher.Mono;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;

@Component
public class NotifierConfigStore {

    public static final String CONFIG_MAP_NAME = "notifier-sender-config";

    private final ReactiveExtensionClient client;

    public NotifierConfigStore(ReactiveExtensionClient client) {
        this.client = client;
    }

    public Mono<JsonNode> fetchSenderConfig(String notifierKey) {
        return client.fetch(ConfigMap.class, CONFIG_MAP_NAME)
            .mapNotNull(configMap -> configMap.getData() == null ? null
                : configMap.getData().get(notifierKey))
            .filter(StringUtils::hasText)
            .handle((json, sink) -> {
                try {
                    sink.next(JsonUtils.mapper().readTree(json));
                } catch (Exception e) {
                    sink.error(new IllegalStateException("Invalid notifier config " + notifierKey,
                        e));
                }
            });
    }
}
