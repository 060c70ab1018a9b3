// Stand-in for the host's Category extension: a post category with its display name and permalink.
package run.halo.app.core.extension.content;

import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.GroupVersionKind;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "content.halo.run", version = "v1alpha1", kind = "Category", plural = "categories",
    singular = "category")
public class Category extends AbstractExtension {

    public static final GroupVersionKind GVK = GroupVersionKind.fromExtension(Category.class);

    private CategorySpec spec;

    private CategoryStatus status;

    @Data
    public static class CategorySpec {

        private String displayName;
    }

    @Data
    public static class CategoryStatus {

        private String permalink;
    }
}
