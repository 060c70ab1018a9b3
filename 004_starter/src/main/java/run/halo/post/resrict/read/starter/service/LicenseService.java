/*
 * Declares one reactive check of whether a licence is held.
 */
package run.halo.post.resrict.read.starter.service;

import reactor.core.publisher.Mono;

public interface LicenseService {

    Mono<Boolean> isLicensed();
}
