package run.halo.post.resrict.read.starter.extension;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A signed-in read of a restricted object; only registered, nothing writes it yet.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "post.restrict.halo.run", version = "v1alpha1", kind = "LoginRecord",
    plural = "loginrecords", singular = "loginrecord")
public class LoginRecord extends AbstractExtension {

    private RecordSpec spec;

    @Data
    public static class RecordSpec {
        private String username;
        private String objId;
        private String kind;
        private Instant createInstant;
    }
}
