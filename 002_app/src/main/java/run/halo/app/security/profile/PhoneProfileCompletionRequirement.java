/*
 * Decides whether a signed-in user still has to add a phone number before their profile counts as
 * complete. `evaluate` reads the "user" system settings and goes on only when phone verification
 * at registration is required and `activationService` reports an active state. It then loads the
 * user and yields the shared `STEP` only when the stored phone is blank.
 */
package run.halo.app.security.profile;

import java.net.URI;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.UserService;
import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.SystemSetting;
import run.halo.app.license.ActivationService;

@Component
@Order(10)
@RequiredArgsConstructor
class PhoneProfileCompletionRequirement implements ProfileCompletionRequirement {

    static final URI LOCATION = URI.create("/complete-profile/phone");
    static final URI PROBLEM_TYPE = URI.create("phone-not-set");
    static final String PROBLEM_DETAIL = "A verified phone number is required.";
    private static final ProfileCompletionStep STEP = new ProfileCompletionStep(
        LOCATION, PROBLEM_TYPE, PROBLEM_DETAIL
    );

    private final SystemConfigFetcher systemConfigFetcher;

    private final UserService userService;

    private final ActivationService activationService;

    @Override
    public Mono<ProfileCompletionStep> evaluate(String username) {
        // Each filter turns a failed check into an empty `Mono`, so an empty result means no step
        // is needed. A null setting flag counts as false through `Boolean.TRUE.equals`.
        return systemConfigFetcher.fetch("user", SystemSetting.User.class)
            .filter(setting -> Boolean.TRUE.equals(setting.getMustVerifyPhoneOnRegistration()))
            .filterWhen(setting -> activationService.hasActive())
            .flatMap(setting -> userService.getUser(username))
            .filter(user -> StringUtils.isBlank(user.getSpec().getPhone()))
            .map(user -> STEP);
    }
}
