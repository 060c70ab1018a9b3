// Stand-in for the host's plugin base class: the launcher calls start, stop and delete.
package run.halo.app.plugin;

public class BasePlugin {

    protected final PluginContext context;

    public BasePlugin(PluginContext pluginContext) {
        this.context = pluginContext;
    }

    public void start() {
    }

    public void stop() {
    }

    public void delete() {
    }
}
