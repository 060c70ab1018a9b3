// Stand-in for the host's content Snapshot extension.
package run.halo.app.core.extension.content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.time.Instant;
import java.util.Set;
import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.Ref;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "content.halo.run", version = "v1alpha1", kind = "Snapshot", plural = "snapshots",
    singular = "snapshot")
public class Snapshot extends AbstractExtension {

    public static final String KEEP_RAW_ANNO = "content.halo.run/keep-raw";

    private SnapShotSpec spec;

    /**
     * The value of the {@code spec.subjectRef} index.
     */
    public static String toSubjectRefKey(Ref subjectRef) {
        return subjectRef.getGroup() + "/" + subjectRef.getKind() + "/" + subjectRef.getName();
    }

    /**
     * A base snapshot is one with no parent: it holds the full content, not a patch.
     */
    @JsonIgnore
    public boolean isBaseSnapshot() {
        return spec == null || spec.getParentSnapshotName() == null;
    }

    @Data
    public static class SnapShotSpec {

        private Ref subjectRef;

        private String rawType;

        private String rawPatch;

        private String contentPatch;

        private String parentSnapshotName;

        private Instant lastModifyTime;

        private String owner;

        private Set<String> contributors;
    }
}
