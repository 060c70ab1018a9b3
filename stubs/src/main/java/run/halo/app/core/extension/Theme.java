// Stand-in for the host's Theme extension: the seeded active theme.
package run.halo.app.core.extension;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "theme.halo.run", version = "v1alpha1", kind = "Theme", plural = "themes",
    singular = "theme")
public class Theme extends AbstractExtension {

    private ThemeSpec spec = new ThemeSpec();

    private ThemeStatus status = new ThemeStatus();

    @Data
    public static class ThemeSpec {

        private String displayName;

        private String version;

        private CustomTemplates customTemplates;
    }

    @Data
    public static class CustomTemplates {

        private List<TemplateDescriptor> page;
    }

    @Data
    public static class TemplateDescriptor {

        private String name;

        private String description;

        private String file;
    }

    @Data
    public static class ThemeStatus {

        /**
         * The theme's directory; its templates folder is searched before the plugins' ones.
         */
        private String location;

        private PageLayout pageLayout;
    }

    @Data
    public static class PageLayout {

        private String state;
    }
}
