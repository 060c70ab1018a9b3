package run.halo.app.license;

import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.appstore.license.Licenses;

/**
 * Licence checks of the commercial editions, read from the app store's licence manager.
 */
public final class CheckLicense {

    private CheckLicense() {
    }

    /**
     * Whether the product holds a licence code. Lazy: every subscription asks the licence manager
     * again, so a cached caller sees a licence activated later. No manager means not licensed.
     */
    public static Mono<Boolean> hasLicensedMono(String productId) {
        return Mono.fromCallable(() -> {
                var licenseManager = Licenses.getLicenseManager();
                return licenseManager != null
                    && licenseManager.getLicenseCode(productId)
                    .filter(StringUtils::hasText)
                    .isPresent();
            })
            .subscribeOn(Schedulers.boundedElastic());
    }
}
