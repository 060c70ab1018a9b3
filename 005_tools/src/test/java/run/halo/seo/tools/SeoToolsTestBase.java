package run.halo.seo.tools;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.launcher.Launcher;
import run.halo.launcher.SeoToolsUnderTest;

/**
 * Boots the whole program; the plugin, refused at start by its licence check, is joined behind
 * that check by {@link SeoToolsUnderTest}.
 */
@SpringBootTest(classes = Launcher.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "halo.work-dir=target/halo-work/${random.uuid}")
public abstract class SeoToolsTestBase {

    public static final String CONSOLE = "/apis/console.api.seo.halo.run/v1alpha1";

    @LocalServerPort
    protected int port;

    @Autowired
    protected ApplicationContext root;

    protected AnnotationConfigApplicationContext plugin;

    protected WebTestClient admin;

    protected WebTestClient anonymous;

    @BeforeEach
    void joinPlugin() {
        plugin = SeoToolsUnderTest.context(root);
        anonymous = WebTestClient.bindToServer().baseUrl(baseUrl())
            .responseTimeout(Duration.ofSeconds(30)).build();
        admin = anonymous.mutate().defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build();
    }

    protected String baseUrl() {
        return "http://localhost:" + port;
    }

    protected void settings(Map<String, String> groups) {
        SeoToolsUnderTest.setSettings(root, groups);
    }

    protected void settings(String group, String json) {
        settings(Map.of(group, json));
    }
}
