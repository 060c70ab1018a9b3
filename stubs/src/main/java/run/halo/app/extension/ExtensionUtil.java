// Stand-in for the host's extension helpers.
package run.halo.app.extension;

import java.util.HashSet;
import java.util.Set;
import org.springframework.data.domain.Sort;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.index.query.Query;

public final class ExtensionUtil {

    private ExtensionUtil() {
    }

    public static boolean isDeleted(Extension extension) {
        return extension.getMetadata() != null
            && extension.getMetadata().getDeletionTimestamp() != null;
    }

    public static boolean addFinalizers(MetadataOperator metadata, Set<String> finalizers) {
        var current = metadata.getFinalizers() == null ? new HashSet<String>()
            : new HashSet<>(metadata.getFinalizers());
        boolean changed = current.addAll(finalizers);
        metadata.setFinalizers(current);
        return changed;
    }

    public static boolean removeFinalizers(MetadataOperator metadata, Set<String> finalizers) {
        if (metadata.getFinalizers() == null) {
            return false;
        }
        var current = new HashSet<>(metadata.getFinalizers());
        boolean changed = current.removeAll(finalizers);
        metadata.setFinalizers(current);
        return changed;
    }

    public static Query notDeleting() {
        return Queries.isNull("metadata.deletionTimestamp");
    }

    public static Sort defaultSort() {
        return Sort.by(Sort.Order.desc("metadata.creationTimestamp"),
            Sort.Order.asc("metadata.name"));
    }
}
