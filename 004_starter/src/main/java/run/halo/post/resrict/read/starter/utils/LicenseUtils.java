package run.halo.post.resrict.read.starter.utils;

import org.apache.commons.lang3.StringUtils;

import run.halo.appstore.license.LicenseManager;
import run.halo.appstore.license.Licenses;

/**
 * Asks the app store's licence manager whether the app holds a licence.
 */
public final class LicenseUtils {

    private LicenseUtils() {
    }

    /**
     * Throws when the app store's licence manager is not ready.
     */
    public static boolean hasLicensed(String appId) {
        LicenseManager licenseManager = Licenses.getLicenseManager();
        if (licenseManager == null) {
            throw new IllegalStateException("License manager was not ready.");
        }
        return licenseManager.getLicenseCode(appId).filter(StringUtils::isNotBlank).isPresent();
    }
}
