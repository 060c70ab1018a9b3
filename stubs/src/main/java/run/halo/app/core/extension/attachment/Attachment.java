// Stand-in for the host's Attachment extension: an uploaded file and its public link.
package run.halo.app.core.extension.attachment;

import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "storage.halo.run", version = "v1alpha1", kind = "Attachment",
    plural = "attachments", singular = "attachment")
public class Attachment extends AbstractExtension {

    private AttachmentSpec spec;

    private AttachmentStatus status;

    @Data
    public static class AttachmentSpec {

        private String displayName;

        private String mediaType;

        private Long size;
    }

    @Data
    public static class AttachmentStatus {

        private String permalink;
    }
}
