// Stand-in for the host's Tag extension: a post tag with its display name and permalink.
package run.halo.app.core.extension.content;

import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.GroupVersionKind;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "content.halo.run", version = "v1alpha1", kind = "Tag", plural = "tags",
    singular = "tag")
public class Tag extends AbstractExtension {

    public static final GroupVersionKind GVK = GroupVersionKind.fromExtension(Tag.class);

    private TagSpec spec;

    private TagStatus status;

    @Data
    public static class TagSpec {

        private String displayName;
    }

    @Data
    public static class TagStatus {

        private String permalink;
    }
}
