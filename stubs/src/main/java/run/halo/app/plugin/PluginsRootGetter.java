// Stand-in for the host's plugins root directory supplier.
package run.halo.app.plugin;

import java.nio.file.Path;
import java.util.function.Supplier;

@FunctionalInterface
public interface PluginsRootGetter extends Supplier<Path> {

    @Override
    Path get();
}
