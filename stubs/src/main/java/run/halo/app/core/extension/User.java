// Stand-in for the host's User extension.
package run.halo.app.core.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "", version = "v1alpha1", kind = "User", plural = "users", singular = "user")
public class User extends AbstractExtension {

    private UserSpec spec = new UserSpec();

    @Data
    public static class UserSpec {

        private String displayName;

        private String email;

        private String phone;

        private String avatar;
    }
}
