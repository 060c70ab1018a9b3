package run.halo.app.security.profile;

import reactor.core.publisher.Mono;

/**
 * A step a signed-in user must complete in the profile before going on; empty when none.
 */
public interface ProfileCompletionRequirement {

    Mono<ProfileCompletionStep> evaluate(String username);
}
