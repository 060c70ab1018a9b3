/*
 * Defines the AnswerRecord custom resource, whose spec ties a visitor session, the answer value
 * and the unlocked object together.
 */
package run.halo.post.resrict.read.starter.extension;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * One correct answer given in a visitor session.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "post.restrict.halo.run", version = "v1alpha1", kind = "AnswerRecord",
    plural = "answerrecords", singular = "answerrecord")
public class AnswerRecord extends AbstractExtension {

    private RecordSpec spec;

    @Data
    public static class RecordSpec {
        /**
         * Visitor session the answer counts for.
         */
        private String sessionId;
        private String answerVal;
        /**
         * Together with kind, names the post or single page the answer unlocks.
         */
        private String objId;
        private String kind;
        /**
         * When the answer was recorded.
         */
        private Instant createInstant;
    }
}
