package run.halo.app.security.profile;

import java.net.URI;

/**
 * Where the user completes the step, the problem type reported to API callers and its detail.
 */
public record ProfileCompletionStep(URI location, URI problemType, String detail) {
}
