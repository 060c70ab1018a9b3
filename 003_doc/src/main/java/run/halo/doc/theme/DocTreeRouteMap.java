/*
 * Keeps the mapping from doc path to doc tree identity in a concurrent in-memory map and persists
 * it across restarts in a config map. On startup, afterPropertiesSet reads the stored JSON and
 * merges it in. On shutdown, destroy writes the whole map back as JSON, creating the config map if
 * it is absent. DocTreeCompositeRouterFunction reads it by decoded path.
 */
package run.halo.doc.theme;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.doc.model.DocTreeIdentity;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * The doc tree route map stores the mapping from doc path to doc name.
 */
@Slf4j
@Component
@AllArgsConstructor
public class DocTreeRouteMap extends ConcurrentHashMap<String, DocTreeIdentity>
    implements InitializingBean, DisposableBean {

    /**
     * The name of the config map used to store the doc tree route map.
     */
    public static final String STORE_CONFIGMAP = "doc-tree-route-map.docsme.halo.run";

    /**
     * The store key in the config map.
     */
    static final String STORE_KEY = "doc-tree-route-map.json";

    /**
     * Blocking extension client, used only in the two lifecycle callbacks.
     */
    private final ExtensionClient client;

    @Override
    public void destroy() throws Exception {
        // Serializes the map itself, so all entries are stored as one JSON object under STORE_KEY.
        Map<String, String> data =
            Map.of(STORE_KEY, JsonMapper.shared().writeValueAsString(this));
        var configMapOptional = client.fetch(ConfigMap.class, STORE_CONFIGMAP);
        // With no stored config map, one is created with just this data and the method returns
        // right after create.
        if (configMapOptional.isEmpty()) {
            var configMap = new ConfigMap();
            configMap.setMetadata(new Metadata());
            configMap.getMetadata().setName(STORE_CONFIGMAP);
            configMap.setData(data);
            client.create(configMap);
            return;
        }
        var configMap = configMapOptional.get();
        configMap.setData(data);
        // setData replaces the whole data map, so other keys in the config map are dropped.
        client.update(configMap);
        clear();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Load failures are logged at debug level and swallowed, so startup continues with
        // whatever entries were loaded, possibly none.
        try {
            client.fetch(ConfigMap.class, STORE_CONFIGMAP)
                .ifPresent(configMap -> {
                    var data = configMap.getData();
                    if (data == null) {
                        return;
                    }
                    // putAll merges stored entries into the current map instead of replacing it.
                    this.putAll(load(data));
                });
        } catch (Exception ex) {
            log.debug("Failed to load doc tree route map from config map: [{}]", STORE_CONFIGMAP);
        }
    }

    Map<String, DocTreeIdentity> load(Map<String, String> data) {
        var json = data.get(STORE_KEY);
        // A missing or blank value gives an empty map instead of a parse error.
        if (StringUtils.isBlank(json)) {
            return Map.of();
        }

        return JsonMapper.shared().readValue(json,
            new TypeReference<Map<String, DocTreeIdentity>>() {
            });
    }
}
