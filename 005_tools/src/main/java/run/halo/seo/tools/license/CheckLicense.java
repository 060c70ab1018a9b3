package run.halo.seo.tools.license;

import org.apache.commons.lang3.StringUtils;

import run.halo.appstore.license.Licenses;

/**
 * Asks the app store's licence manager whether this plugin holds a licence.
 */
public final class CheckLicense {

    static final String APP_ID = "seo-tools";

    private CheckLicense() {
    }

    /**
     * False when the licence manager is not ready or holds no licence code for this plugin.
     */
    public static boolean hasLicensed() {
        var licenseManager = Licenses.getLicenseManager();
        if (licenseManager == null) {
            return false;
        }
        return licenseManager.getLicenseCode(APP_ID)
            .filter(StringUtils::isNotBlank)
            .isPresent();
    }
}
