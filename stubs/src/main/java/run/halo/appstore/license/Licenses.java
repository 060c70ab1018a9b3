// Stand-in for the app store plugin's licence API. This machine has no licence server: the
// manager holds no licence code for any app, so every licence check refuses.
package run.halo.appstore.license;

import java.util.Optional;

public final class Licenses {

    private static final LicenseManager NO_LICENSES = appId -> Optional.empty();

    private Licenses() {
    }

    public static LicenseManager getLicenseManager() {
        return NO_LICENSES;
    }
}
