/*
 * Decides whether a registration email may proceed, signalling success as an empty Mono and
 * rejection as an EmailVerificationFailed error. Both public entry points lead to the same static
 * check, but only after the activation service reports an active activation; otherwise the result
 * is empty and the email passes. The check only applies when the user settings require email
 * verification on registration and explicitly enable domain restriction.
 */
package run.halo.app.core.user.service;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Mono;

import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.SystemSetting;
import run.halo.app.infra.exception.EmailVerificationFailed;
import run.halo.app.license.ActivationService;

/**
 * Validates whether an email domain is allowed during user registration.
 */
@Component
@RequiredArgsConstructor
public class RegistrationEmailDomainValidator {

    public static final String ERROR_CODE = "problemDetail.user.email.verify.suffix.error";

    public static final String ERROR_MESSAGE = "Email domain is not allowed";

    private final ActivationService activationService;

    private final SystemConfigFetcher configFetcher;

    /**
     * Fetches the "user" settings lazily, so nothing is read unless activation is confirmed; if
     * the fetch completes empty, the result is also empty and the email passes.
     */
    public Mono<Void> validate(String email) {
        return whenActive(Mono.defer(() -> configFetcher.fetch("user", SystemSetting.User.class)
            .flatMap(user -> doValidate(email, user))));
    }

    public Mono<Void> validate(String email, SystemSetting.User user) {
        return whenActive(doValidate(email, user));
    }

    // Validation only applies while an activation is present.
    private Mono<Void> whenActive(Mono<Void> validation) {
        return activationService.hasActive()
            .filter(Boolean.TRUE::equals)
            .flatMap(active -> validation);
    }

    private static Mono<Void> doValidate(String email, SystemSetting.User userSetting) {
        if (!userSetting.isMustVerifyEmailOnRegistration()
            || !Boolean.TRUE.equals(userSetting.getRestrictRegistrationDomain())) {
            return Mono.empty();
        }
        var emailDomain = extractDomain(email);
        List<SystemSetting.EmailDomain> registrationDomains = userSetting.getAllowedRegistrationDomains();
        var allowed = emailDomain != null
            && !CollectionUtils.isEmpty(registrationDomains)
            && registrationDomains.stream()
            .anyMatch(item -> emailDomain.equalsIgnoreCase(item.getName()));
        if (allowed) {
            return Mono.empty();
        }
        return Mono.error(new EmailVerificationFailed(ERROR_MESSAGE, null, ERROR_CODE, null));
    }

    private static String extractDomain(String email) {
        if (email == null || !email.contains("@")) {
            return null;
        }
        return email.substring(email.lastIndexOf('@') + 1);
    }
}
