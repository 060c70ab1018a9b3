package run.halo.post.resrict.read.starter.extension;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.post.resrict.read.starter.constant.ScanStatus;

/**
 * One visitor session's WeChat MP scan code, named by the session key.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "post.restrict.halo.run", version = "v1alpha1", kind = "ScanCodeRecord",
    plural = "scancoderecords", singular = "scancoderecord")
public class ScanCodeRecord extends AbstractExtension {

    private ScanCodeRecordSpec spec;

    @Data
    public static class ScanCodeRecordSpec {
        private Instant createInstant;
        private ScanStatus status;
        /**
         * The code shown on the page, sent by the visitor to the MP account.
         */
        private String originalCode;
        /**
         * The code the MP account answers with, entered by the visitor on the page.
         */
        private String respondCode;
        private String objId;
        private String kind;
    }
}
