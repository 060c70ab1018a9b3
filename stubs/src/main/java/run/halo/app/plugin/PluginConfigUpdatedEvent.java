// Stand-in for the host's event sent into a plugin when its setting ConfigMap changes.
package run.halo.app.plugin;

import org.springframework.context.ApplicationEvent;

public class PluginConfigUpdatedEvent extends ApplicationEvent {

    public PluginConfigUpdatedEvent(Object source) {
        super(source);
    }
}
