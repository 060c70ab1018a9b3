// Stand-in for the host's scheme manager: schemes and index specs held in memory.
package run.halo.app.extension;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.extension.index.IndexSpecs;

public class DefaultSchemeManager implements SchemeManager {

    private final Map<GroupVersionKind, Scheme> schemes = new ConcurrentHashMap<>();

    private final Map<GroupVersionKind, List<IndexSpec>> indexes = new ConcurrentHashMap<>();

    @Override
    public void register(Class<? extends Extension> type, Consumer<IndexSpecs> indexSpecs) {
        var scheme = Scheme.buildFromType(type);
        var specs = new IndexSpecs();
        indexSpecs.accept(specs);
        schemes.put(scheme.groupVersionKind(), scheme);
        indexes.put(scheme.groupVersionKind(), specs.getSpecs());
    }

    @Override
    public void unregister(Scheme scheme) {
        schemes.remove(scheme.groupVersionKind());
        indexes.remove(scheme.groupVersionKind());
    }

    @Override
    public Optional<Scheme> fetch(GroupVersionKind gvk) {
        return Optional.ofNullable(schemes.get(gvk));
    }

    @Override
    public List<Scheme> schemes() {
        return List.copyOf(schemes.values());
    }

    @Override
    public List<IndexSpec> indexSpecs(GroupVersionKind gvk) {
        return indexes.getOrDefault(gvk, List.of());
    }
}
