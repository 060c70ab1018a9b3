/*
 * Tests that the sign-up e-mail domain and phone rules have no effect on an installation without a
 * licence, even with every rule switched on. They then call the private static domain check
 * directly through reflection, which bypasses the licence gate. The first test leaves the shared
 * "system" ConfigMap in a permissive state for later tests.
 */
package run.halo.app.core.user.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;

import run.halo.app.AppTestSupport;
import run.halo.app.infra.SystemSetting;
import run.halo.app.infra.exception.EmailVerificationFailed;
import run.halo.app.security.profile.ProfileCompletionRequirement;

/**
 * The e-mail domain and phone rules of sign-up apply only to an activated installation; this one
 * holds no licence, so they stay off. The domain rule itself is checked behind that check.
 */
class RegistrationRulesTest extends AppTestSupport {

    @Autowired
    RegistrationEmailDomainValidator validator;

    @Autowired
    List<ProfileCompletionRequirement> requirements;

    /**
     * Builds user settings that require e-mail and phone verification and allow only example.com,
     * with the domain restriction switched on or off by the argument.
     */
    static SystemSetting.User restricted(boolean restrict) {
        var domain = new SystemSetting.EmailDomain();
        domain.setName("example.com");
        var setting = new SystemSetting.User();
        setting.setMustVerifyEmailOnRegistration(true);
        setting.setRestrictRegistrationDomain(restrict);
        setting.setAllowedRegistrationDomains(List.of(domain));
        setting.setMustVerifyPhoneOnRegistration(true);
        return setting;
    }

    @Test
    void rulesStayOffWithoutActivation() {
        // Switches on every rule in the stored settings, so the checks below would refuse if they
        // ran.
        putConfig("system", "user", """
            {"mustVerifyEmailOnRegistration":true,"restrictRegistrationDomain":true,
             "allowedRegistrationDomains":[{"name":"example.com"}],
             "mustVerifyPhoneOnRegistration":true}""");
        // The one-argument form reads the stored settings; with the rules on and the domain not
        // listed, it still completes without error.
        StepVerifier.create(validator.validate("someone@other.org")).verifyComplete();
        StepVerifier.create(validator.validate("someone@other.org", restricted(true)))
            .verifyComplete();
        // The first profile completion requirement also completes empty for the admin user,
        // although phone verification is required.
        StepVerifier.create(requirements.getFirst().evaluate("admin")).verifyComplete();
        // Puts back settings that allow registration without e-mail verification, since the
        // running application is shared with other test classes.
        putConfig("system", "user",
            "{\"allowRegistration\":true,\"mustVerifyEmailOnRegistration\":false}");
    }

    /**
     * Calls the static method doValidate on the class, which is the check that sits behind the
     * licence gate.
     */
    static Mono<Void> domainRule(String email, SystemSetting.User setting) {
        return ReflectionTestUtils.invokeMethod(RegistrationEmailDomainValidator.class,
            "doValidate", email, setting);
    }

    @Test
    void domainRuleAllowsOnlyListedDomains() {
        // The domain is matched without regard to case, so EXAMPLE.com passes the example.com
        // rule.
        StepVerifier.create(domainRule("someone@EXAMPLE.com", restricted(true))).verifyComplete();
        // With the restriction off, an unlisted domain passes.
        StepVerifier.create(domainRule("someone@other.org", restricted(false))).verifyComplete();
        // Refused cases: an unlisted domain, an address with a second @ whose last part is
        // unlisted, and a string with no @.
        for (var refused : List.of("someone@other.org", "someone@example.com@other.org",
            "no-domain")) {
            StepVerifier.create(domainRule(refused, restricted(true)))
                .verifyErrorSatisfies(error -> assertThat(error)
                    .isInstanceOfSatisfying(EmailVerificationFailed.class, failed ->
                        assertThat(failed.getDetailMessageCode())
                            .isEqualTo(RegistrationEmailDomainValidator.ERROR_CODE)));
        }
    }
}
