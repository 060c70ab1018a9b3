// Stand-in for the host's user service implementation: reads the User extension by name.
package run.halo.app.core.user.service;

import org.springframework.stereotype.Component;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.User;
import run.halo.app.extension.ReactiveExtensionClient;

@Component
public class ExtensionUserService implements UserService {

    private final ReactiveExtensionClient client;

    public ExtensionUserService(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public Mono<User> getUser(String username) {
        return client.get(User.class, username);
    }
}
