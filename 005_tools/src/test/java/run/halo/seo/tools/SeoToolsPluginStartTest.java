package run.halo.seo.tools;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import run.halo.launcher.HostPluginManager;

class SeoToolsPluginStartTest extends SeoToolsTestBase {

    @Test
    void startIsRefusedWithoutALicence() {
        admin.get().uri("/apis/plugin.halo.run/v1alpha1/plugins/seo-tools").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.status.phase").isEqualTo("FAILED");
        assertThat(root.getBean(HostPluginManager.class).getPluginContext("seo-tools")).isNull();
        var refused = root.getBean(HostPluginManager.class).getPlugin("seo-tools")
            .getFailedException();
        assertThat(refused).hasMessage("Refuse to start plugin due to invalid license.");
    }
}
