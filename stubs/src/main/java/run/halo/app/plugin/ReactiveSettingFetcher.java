// Stand-in for the host's reactive setting reader: one group of the plugin's setting ConfigMap,
// held there as a JSON string, read into a type.
package run.halo.app.plugin;

import reactor.core.publisher.Mono;

public interface ReactiveSettingFetcher {

    <T> Mono<T> fetch(String group, Class<T> clazz);
}
