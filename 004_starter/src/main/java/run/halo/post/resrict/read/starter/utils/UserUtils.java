/*
 * Builds a User named ghost, displayed as Ghost, for an owner that no longer exists.
 */
package run.halo.post.resrict.read.starter.utils;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;

public final class UserUtils {

    private static final String GHOST_USER_NAME = "ghost";

    private UserUtils() {
    }

    /**
     * Stands for an owner that no longer exists.
     */
    public static Mono<User> ghostUser() {
        // fromSupplier builds a new User on each subscription, so every subscriber gets its own
        // instance.
        return Mono.fromSupplier(() -> {
            User user = new User();
            Metadata metadata = new Metadata();
            metadata.setName(GHOST_USER_NAME);
            user.setMetadata(metadata);
            user.getSpec().setDisplayName("Ghost");
            return user;
        });
    }
}
