// Stand-in for the host's index specs: the factory of single-value indexes and the collector
// handed to SchemeManager.register.
package run.halo.app.extension.index;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import run.halo.app.extension.Extension;

public class IndexSpecs {

    private final List<IndexSpec> specs = new ArrayList<>();

    public static <E extends Extension, K> SingleValueIndexSpec<E, K> single(String name,
        Class<K> keyType) {
        var spec = new SingleValueIndexSpec<E, K>();
        spec.setName(name);
        return spec;
    }

    public void add(IndexSpec spec) {
        specs.add(spec);
    }

    public List<IndexSpec> getSpecs() {
        return List.copyOf(specs);
    }

    public static class SingleValueIndexSpec<E extends Extension, K> extends IndexSpec {

        @SuppressWarnings("unchecked")
        public SingleValueIndexSpec<E, K> indexFunc(Function<E, K> function) {
            setIndexFunc(extension -> {
                var value = function.apply((E) extension);
                return value == null ? null : String.valueOf(value);
            });
            return this;
        }

        public SingleValueIndexSpec<E, K> unique(boolean unique) {
            setUnique(unique);
            return this;
        }
    }
}
