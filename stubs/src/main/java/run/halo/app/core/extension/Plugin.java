// Stand-in for the host's Plugin extension: one record per installed plugin.
package run.halo.app.core.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "plugin.halo.run", version = "v1alpha1", kind = "Plugin", plural = "plugins",
    singular = "plugin")
public class Plugin extends AbstractExtension {

    private PluginSpec spec = new PluginSpec();

    private PluginStatus status = new PluginStatus();

    @Data
    public static class PluginSpec {

        private String displayName;

        private String version;

        private String settingName;

        private String configMapName;

        private Boolean enabled;
    }

    @Data
    public static class PluginStatus {

        /**
         * STARTED, FAILED or STOPPED.
         */
        private String phase;

        private String lastProbeState;
    }
}
