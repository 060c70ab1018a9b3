// Stand-in for the host's Post extension: the members the parts read.
package run.halo.app.core.extension.content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.GroupVersionKind;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "content.halo.run", version = "v1alpha1", kind = "Post", plural = "posts",
    singular = "post")
public class Post extends AbstractExtension {

    public static final GroupVersionKind GVK = GroupVersionKind.fromExtension(Post.class);

    public static final String PUBLISHED_LABEL = "content.halo.run/published";

    private PostSpec spec;

    private PostStatus status;

    /**
     * Published when the published label is "true".
     */
    @JsonIgnore
    public boolean isPublished() {
        return isPublished(this.getMetadata().getLabels());
    }

    static boolean isPublished(Map<String, String> labels) {
        return labels != null && "true".equals(labels.get(PUBLISHED_LABEL));
    }

    public static boolean isPublic(PostSpec spec) {
        return spec.getVisible() == null || VisibleEnum.PUBLIC.equals(spec.getVisible());
    }

    @JsonIgnore
    public PostStatus getStatusOrDefault() {
        if (status == null) {
            status = new PostStatus();
        }
        return status;
    }

    @Data
    public static class PostSpec {

        private String title;

        private String slug;

        private String owner;

        private String cover;

        private Boolean deleted;

        private Boolean publish;

        private Instant publishTime;

        private VisibleEnum visible;

        private String releaseSnapshot;

        private String headSnapshot;

        private String baseSnapshot;

        private List<String> categories;

        private List<String> tags;
    }

    @Data
    public static class PostStatus {

        private String permalink;

        private String excerpt;

        private Instant lastModifyTime;
    }

    public enum VisibleEnum {
        PUBLIC,
        INTERNAL,
        PRIVATE
    }
}
