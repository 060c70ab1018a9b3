package run.halo.app.license;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Whether this installation is activated: it holds the commercial licence of the host.
 */
@Service
public class ActivationService {

    static final String PRODUCT_ID = "product-halo-commercial";

    public Mono<Boolean> hasActive() {
        return CheckLicense.hasLicensedMono(PRODUCT_ID);
    }
}
