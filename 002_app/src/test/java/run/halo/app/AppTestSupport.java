/*
 * Base class for integration tests that start the full application on a random port, with a work
 * directory under target. It gives subclasses the port, an HTTP client bound to that port with
 * basic authentication, and the reactive extension client. putConfig writes one key of a ConfigMap
 * through that client, so tests can change settings and later put them back.
 */
package run.halo.app;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.launcher.Launcher;

/**
 * Boots the whole program, with this part's components in the root context.
 */
@SpringBootTest(classes = Launcher.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "halo.work-dir=target/halo-work")
public abstract class AppTestSupport {

    /**
     * Filled only after the server has started, so baseUrl is valid only inside test methods and
     * callbacks.
     */
    @LocalServerPort
    protected int port;

    @Autowired
    protected ReactiveExtensionClient client;

    protected String baseUrl() {
        return "http://localhost:" + port;
    }

    /**
     * The same string is used as both username and password, so only accounts whose password
     * equals their name can authenticate.
     */
    protected WebTestClient http(String username) {
        return WebTestClient.bindToServer().baseUrl(baseUrl())
            .defaultHeaders(headers -> headers.setBasicAuth(username, username))
            .build();
    }

    /**
     * Creates or replaces one data entry of a ConfigMap.
     */
    protected void putConfig(String configMapName, String key, String json) {
        // Each step blocks, so when putConfig returns the ConfigMap is stored and visible to the
        // next request.
        var existing = client.fetch(ConfigMap.class, configMapName).block();
        if (existing == null) {
            var configMap = new ConfigMap();
            var metadata = new Metadata();
            metadata.setName(configMapName);
            configMap.setMetadata(metadata);
            // The map is copied into a HashMap so the stored data stays mutable for later puts;
            // Map.of alone would be immutable.
            configMap.setData(new HashMap<>(Map.of(key, json)));
            client.create(configMap).block();
            return;
        }
        // The other keys of the existing ConfigMap are kept, and only the given key is added or
        // replaced before the update.
        var data = new HashMap<>(existing.getData());
        data.put(key, json);
        existing.setData(data);
        client.update(existing).block();
    }
}
