// Stand-in for the host's system setting groups: only the members read by the host slice (002).
package run.halo.app.infra;

import java.util.List;
import lombok.Data;

public final class SystemSetting {

    private SystemSetting() {
    }

    @Data
    public static class User {

        private boolean mustVerifyEmailOnRegistration;

        private Boolean restrictRegistrationDomain;

        private List<EmailDomain> allowedRegistrationDomains;

        private Boolean mustVerifyPhoneOnRegistration;
    }

    @Data
    public static class EmailDomain {

        private String name;
    }
}
