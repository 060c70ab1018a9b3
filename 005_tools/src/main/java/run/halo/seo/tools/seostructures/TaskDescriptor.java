package run.halo.seo.tools.seostructures;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The display text of one check item.
 */
@Data
@Accessors(chain = true)
public class TaskDescriptor {
    private String title;
    private String description;
    private String link;
}
