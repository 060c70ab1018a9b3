// Stand-in for the host's MenuItem extension: one navigation entry of a menu, a link or a
// reference to content.
package run.halo.app.core.extension;

import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.Ref;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "", version = "v1alpha1", kind = "MenuItem", plural = "menuitems",
    singular = "menuitem")
public class MenuItem extends AbstractExtension {

    private MenuItemSpec spec;

    private MenuItemStatus status;

    @Data
    public static class MenuItemSpec {

        private String displayName;

        private String href;

        private Target target;

        private Integer priority;

        /**
         * Here an item names its menu and parent, unlike Halo, where Menu's spec lists its items
         * and MenuItem's spec its children.
         */
        private String menuName;

        private String parent;

        private Ref targetRef;
    }

    @Data
    public static class MenuItemStatus {

        private String displayName;

        private String href;
    }

    public enum Target {
        BLANK("_blank"),
        SELF("_self"),
        PARENT("_parent"),
        TOP("_top");

        private final String value;

        Target(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }
}
