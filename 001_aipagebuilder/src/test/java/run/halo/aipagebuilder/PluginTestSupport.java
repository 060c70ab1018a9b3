package run.halo.aipagebuilder;

import java.time.Duration;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.launcher.HostPluginManager;
import run.halo.launcher.Launcher;

/**
 * Boots the whole program, with this plugin on the class path, once for all tests. Pages served
 * by this program answer the web-fetch tool under the name pages.test.
 */
@SpringBootTest(classes = Launcher.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"halo.work-dir=${user.dir}/target/halo-work", "halo.external-url=http://site.test",
                "halo.web-fetch.hosts=pages.test=127.0.0.1:${local.server.port}"})
public abstract class PluginTestSupport {
    // This is the console API root; every path given to call is appended to it.
    protected static final String API = "/apis/console.api.aipagebuilder.halo.run/v1alpha1";

    @LocalServerPort
    protected int port;

    @Autowired
    protected HostPluginManager plugins;

    @Autowired
    protected ReactiveExtensionClient client;

    protected WebTestClient anonymous() {
        // The 30 second timeout also bounds reading whole chat event streams.
        return WebTestClient.bindToServer().baseUrl("http://localhost:" + port)
                .responseTimeout(Duration.ofSeconds(30)).build();
    }

    protected WebTestClient as(String user) {
        // The password is the user name, so as("admin") and as("user") authenticate as those
        // accounts.
        return anonymous().mutate().defaultHeaders(headers -> headers.setBasicAuth(user, user)).build();
    }

    protected WebTestClient admin() {
        return as("admin");
    }

    protected <T> T bean(Class<T> type) {
        // The bean is looked up in this plugin's own application context, so beans defined only
        // inside the plugin can be reached.
        return plugins.getPluginContext("ai-page-builder").getBean(type);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> call(String method, String path, Object body) {
        var request = admin().method(org.springframework.http.HttpMethod.valueOf(method)).uri(API + path);
        // With a null body no content type or body is sent, which suits GET and POST requests
        // without a payload.
        var spec = body == null ? request.exchange()
                : request.contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange();
        return spec.expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody();
    }

    protected Map<String, Object> createPage(String title, String slug) {
        // A mutable map is used because Map.of rejects null values, and callers may pass a null
        // slug.
        var body = new java.util.HashMap<String, Object>(Map.of("title", title));
        body.put("slug", slug);
        return call("POST", "/pages", body);
    }

    protected Map<String, Object> save(Map<String, Object> detail, String html, String css, String js) {
        // The page's current version is sent so the save is checked against it, and the document
        // is sent in code mode with schema version 2.
        return call("PUT", "/pages/" + name(detail), Map.of("version", version(detail), "source", "manual",
                "document", Map.of("schemaVersion", 2, "mode", "code", "html", html, "css", css, "js", js)));
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> page(Map<String, Object> detail) {
        return (Map<String, Object>) detail.get("page");
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> document(Map<String, Object> detail) {
        return (Map<String, Object>) detail.get("document");
    }

    protected static String name(Map<String, Object> detail) {
        return (String) page(detail).get("name");
    }

    protected static long version(Map<String, Object> detail) {
        // JSON numbers may decode as Integer or Long, so the value goes through Number.
        return ((Number) page(detail).get("version")).longValue();
    }
}
