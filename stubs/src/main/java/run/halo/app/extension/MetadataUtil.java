// Stand-in for the host's metadata helpers: the returned maps are live and mutable.
package run.halo.app.extension;

import java.util.HashMap;
import java.util.Map;

public final class MetadataUtil {

    private MetadataUtil() {
    }

    public static Map<String, String> nullSafeAnnotations(Extension extension) {
        var metadata = extension.getMetadata();
        if (metadata.getAnnotations() == null) {
            metadata.setAnnotations(new HashMap<>());
        }
        return metadata.getAnnotations();
    }

    public static Map<String, String> nullSafeLabels(Extension extension) {
        var metadata = extension.getMetadata();
        if (metadata.getLabels() == null) {
            metadata.setLabels(new HashMap<>());
        }
        return metadata.getLabels();
    }
}
