// Stand-in for the host's plugin context: the plugin's name, version and setting ConfigMap.
package run.halo.app.plugin;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PluginContext {

    private final String name;

    private final String version;

    private final String configMapName;
}
