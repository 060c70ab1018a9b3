// Stand-in for the host's user service: users are the User extensions in the store.
package run.halo.app.core.user.service;

import reactor.core.publisher.Mono;
import run.halo.app.core.extension.User;

public interface UserService {

    Mono<User> getUser(String username);
}
