// Stand-in for the host's registry of extension types and their indexes.
package run.halo.app.extension;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.extension.index.IndexSpecs;

public interface SchemeManager {

    void register(Class<? extends Extension> type, Consumer<IndexSpecs> indexSpecs);

    default void register(Class<? extends Extension> type) {
        register(type, specs -> {
        });
    }

    void unregister(Scheme scheme);

    Optional<Scheme> fetch(GroupVersionKind gvk);

    default Scheme get(Class<? extends Extension> type) {
        var gvk = GroupVersionKind.fromExtension(type);
        return fetch(gvk).orElseThrow(
            () -> new IllegalStateException("Scheme not found for " + gvk));
    }

    List<Scheme> schemes();

    List<IndexSpec> indexSpecs(GroupVersionKind gvk);
}
