// Stand-in for the host's SinglePage extension: the members the parts read.
package run.halo.app.core.extension.content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.time.Instant;
import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.GroupVersionKind;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "content.halo.run", version = "v1alpha1", kind = "SinglePage",
    plural = "singlepages", singular = "singlepage")
public class SinglePage extends AbstractExtension {

    public static final GroupVersionKind GVK = GroupVersionKind.fromExtension(SinglePage.class);

    private SinglePageSpec spec;

    private SinglePageStatus status;

    @JsonIgnore
    public boolean isPublished() {
        return Post.isPublished(this.getMetadata().getLabels());
    }

    @Data
    public static class SinglePageSpec {

        private String title;

        private String slug;

        private String owner;

        private String cover;

        private Boolean deleted;

        private Boolean publish;

        private Instant publishTime;

        private Post.VisibleEnum visible;

        private String releaseSnapshot;

        private String headSnapshot;

        private String baseSnapshot;
    }

    @Data
    public static class SinglePageStatus {

        private String permalink;

        private String excerpt;

        private Instant lastModifyTime;
    }
}
