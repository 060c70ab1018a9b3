// Stand-in for the app store plugin's licence API.
package run.halo.appstore.license;

import java.util.Optional;

public interface LicenseManager {

    Optional<String> getLicenseCode(String appId);
}
