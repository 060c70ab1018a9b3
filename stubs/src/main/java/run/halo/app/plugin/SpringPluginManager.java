// Stand-in for the host's plugin manager: a pf4j manager that also knows the root context.
package run.halo.app.plugin;

import org.pf4j.PluginManager;
import org.springframework.context.ApplicationContext;

public interface SpringPluginManager extends PluginManager {

    ApplicationContext getRootContext();
}
