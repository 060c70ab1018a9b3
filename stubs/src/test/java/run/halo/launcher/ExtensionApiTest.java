package run.halo.launcher;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(classes = Launcher.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "halo.work-dir=target/halo-work")
class ExtensionApiTest {

    @LocalServerPort
    int port;

    @Test
    void createsReadsAndRefusesConfigMaps() {
        var client = WebTestClient.bindToServer().baseUrl("http://localhost:" + port).build();
        var body = """
            {"apiVersion":"v1alpha1","kind":"ConfigMap","metadata":{"name":"demo"},
             "data":{"greeting":"hello"}}""";
        client.post().uri("/api/v1alpha1/configmaps").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(body).exchange().expectStatus().isUnauthorized();
        client.post().uri("/api/v1alpha1/configmaps").headers(h -> h.setBasicAuth("admin", "admin"))
            .contentType(MediaType.APPLICATION_JSON).bodyValue(body)
            .exchange().expectStatus().isCreated();
        client.get().uri("/api/v1alpha1/configmaps/demo").headers(h -> h.setBasicAuth("admin", "admin"))
            .exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.data.greeting").isEqualTo("hello")
            .jsonPath("$.metadata.version").isEqualTo(1);
        client.post().uri("/api/v1alpha1/configmaps").headers(h -> h.setBasicAuth("admin", "admin"))
            .contentType(MediaType.APPLICATION_JSON).bodyValue(body)
            .exchange().expectStatus().isBadRequest();
    }
}
