package run.halo.post.resrict.read.starter.utils;

import org.apache.commons.lang3.StringUtils;

import run.halo.appstore.license.Licenses;

/**
 * Asks the app store's licence manager whether the app holds a licence.
 */
public final class LicenseUtils {

    private LicenseUtils() {
    }

    public static boolean hasLicensed(String appId) {
        return Licenses.getLicenseManager().getLicenseCode(appId).filter(StringUtils::isNotBlank)
            .isPresent();
    }
}
