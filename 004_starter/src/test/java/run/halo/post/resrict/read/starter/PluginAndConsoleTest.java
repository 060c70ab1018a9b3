/*
 * Checks the plugin lifecycle and console management. The six extension schemes come and go with
 * the plugin, and licence status follows the store app-id annotation. An admin searches, cancels
 * and deletes pay orders, and provider settings stay one per provider type. Tests that change
 * shared state, by stopping the plugin or editing its record, restore it in finally blocks so
 * later tests find it started and unchanged.
 */
package run.halo.post.resrict.read.starter;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.SchemeManager;
import run.halo.post.resrict.read.starter.extension.AnswerRecord;
import run.halo.post.resrict.read.starter.extension.CommentRecord;
import run.halo.post.resrict.read.starter.extension.LoginRecord;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.extension.ScanCodeRecord;

class PluginAndConsoleTest extends StarterTestSupport {

    @Autowired
    SchemeManager schemeManager;

    @Test
    void startRegistersAndStopRemovesTheSixSchemes() {
        // Lists each extension type the test expects the plugin to register, each mapped to its
        // GroupVersionKind.
        var types = List.of(LoginRecord.class, ScanCodeRecord.class, AnswerRecord.class,
            CommentRecord.class, PayOrderRecord.class, PayProviderSetting.class);
        var gvks = types.stream().map(GroupVersionKind::fromExtension).toList();
        assertThat(gvks).allMatch(gvk -> schemeManager.fetch(gvk).isPresent());
        // A console list route answers while the schemes exist.
        as("admin").get().uri("/apis/post.restrict.halo.run/v1alpha1/payorderrecords")
            .exchange().expectStatus().isOk();
        pluginManager.stopPlugin(PLUGIN);
        // Restarting in finally keeps later tests working even if the check fails, and the last
        // assertion shows that a restart registers the schemes again.
        try {
            assertThat(gvks).noneMatch(gvk -> schemeManager.fetch(gvk).isPresent());
        } finally {
            pluginManager.startPlugin(PLUGIN);
        }
        assertThat(gvks).allMatch(gvk -> schemeManager.fetch(gvk).isPresent());
    }

    @Test
    void licenceStatusReportsTheAppStoreRefusal() {
        // With the store app-id annotation present, the status reports false.
        as("admin").get().uri(CONSOLE + "/license/status").exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.licensed").isEqualTo(false);
        // A plugin record without the store app id needs no licence.
        var plugin = client.fetch(Plugin.class, PLUGIN).block();
        // Removing the annotation and saving makes the status report true; finally puts the saved
        // value back.
        var appId = plugin.getMetadata().getAnnotations().remove("store.halo.run/app-id");
        plugin = client.update(plugin).block();
        try {
            as("admin").get().uri(CONSOLE + "/license/status").exchange()
                .expectBody().jsonPath("$.licensed").isEqualTo(true);
        } finally {
            plugin.getMetadata().getAnnotations().put("store.halo.run/app-id", appId);
            client.update(plugin).block();
        }
    }

    @Test
    void searchCancelsAndDeletesPayOrders() {
        post("console-post", Map.of("restrict_type", "pay", "amount", "300"));
        var name = order("admin", "Post", "console-post");
        // The keyword CONSOLE-POST finds console-post, so matching ignores case, and each item
        // bundles the record, its user and its post.
        as("admin").get().uri(CONSOLE + "/payorderrecords?keyword=CONSOLE-POST&status=pending")
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].record.metadata.name").isEqualTo(name)
            .jsonPath("$.items[0].user.metadata.name").isEqualTo("admin")
            .jsonPath("$.items[0].post.metadata.name").isEqualTo("console-post");
        // Only a canceled order can be deleted, and only a pending one canceled.
        as("admin").delete().uri(CONSOLE + "/payorderrecords/" + name).exchange()
            .expectStatus().isBadRequest();
        as("admin").put().uri(CONSOLE + "/payorderrecords/" + name + "/cancel").exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.spec.status").isEqualTo("canceled");
        as("admin").get().uri(CONSOLE + "/payorderrecords?keyword=console-post&status=canceled")
            .exchange().expectBody().jsonPath("$.total").isEqualTo(1);
        as("admin").put().uri(CONSOLE + "/payorderrecords/" + name + "/cancel").exchange()
            .expectStatus().isBadRequest();
        as("admin").delete().uri(CONSOLE + "/payorderrecords/" + name).exchange()
            .expectStatus().isOk();
        assertThat(client.fetch(PayOrderRecord.class, name).blockOptional()).isEmpty();
    }

    @Test
    void providerSettingsAreOnePerProviderType() {
        // Clears existing settings first so the uniqueness checks start from none; blockLast waits
        // for every delete.
        client.list(PayProviderSetting.class, null, null).flatMap(client::delete).blockLast();
        var settings = CONSOLE + "/payprovidersettings";
        as("admin").post().uri(settings).contentType(MediaType.APPLICATION_JSON)
            .bodyValue(setting("pay-a", "alipay", true)).exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.spec.provider").isEqualTo("alipay");
        // A second alipay setting is refused even under a new name, while a disabled wechat one is
        // accepted.
        as("admin").post().uri(settings).contentType(MediaType.APPLICATION_JSON)
            .bodyValue(setting("pay-b", "alipay", true)).exchange().expectStatus().isBadRequest();
        as("admin").post().uri(settings).contentType(MediaType.APPLICATION_JSON)
            .bodyValue(setting("pay-b", "wechat", false)).exchange().expectStatus().isOk();
        // Updating pay-b to alipay collides with pay-a, while keeping wechat and enabling it
        // passes.
        as("admin").put().uri(settings + "/pay-b").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(setting("pay-b", "alipay", false)).exchange().expectStatus().isBadRequest();
        as("admin").put().uri(settings + "/pay-b").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(setting("pay-b", "wechat", true)).exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.spec.enable").isEqualTo(true);
        // The provider filter returns only pay-b.
        as("admin").get().uri(settings + "?provider=wechat").exchange()
            .expectBody().jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].metadata.name").isEqualTo("pay-b");
        as("admin").get().uri(settings + "/pay-a").exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.spec.provider").isEqualTo("alipay");
        as("admin").delete().uri(settings + "/pay-a").exchange().expectStatus().isOk();
        as("admin").delete().uri(settings + "/pay-b").exchange().expectStatus().isOk();
        // After both deletes, reading pay-a returns 404.
        as("admin").get().uri(settings + "/pay-a").exchange().expectStatus().isNotFound();
    }

    /**
     * Builds a setting body whose secretName reuses the setting's own name.
     */
    private static Map<String, Object> setting(String name, String provider, boolean enable) {
        return Map.of("apiVersion", "post.restrict.halo.run/v1alpha1", "kind", "PayProviderSetting",
            "metadata", Map.of("name", name),
            "spec", Map.of("enable", enable, "provider", provider, "secretName", name));
    }
}
