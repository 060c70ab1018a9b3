// Stand-in for the host's index attribute factory.
package run.halo.app.extension.index;

import java.util.function.Function;
import run.halo.app.extension.Extension;

public final class IndexAttributeFactory {

    private IndexAttributeFactory() {
    }

    public static <E extends Extension> IndexAttribute simpleAttribute(Class<E> type,
        Function<E, String> function) {
        return extension -> function.apply(type.cast(extension));
    }
}
