package run.halo.post.resrict.read.starter.extension;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A comment that unlocks a restricted object; only registered, nothing writes it yet.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "post.restrict.halo.run", version = "v1alpha1", kind = "CommentRecord",
    plural = "commentrecords", singular = "commentrecord")
public class CommentRecord extends AbstractExtension {

    private RecordSpec spec;

    @Data
    public static class RecordSpec {
        private String sessionId;
        private String objId;
        private String kind;
        private Instant createInstant;
    }
}
