// Stand-in for the host's extension getter: the enabled implementation of an extension point is
// the bean of that type in the host's root context (the AI model stand-in is one).
package run.halo.app.plugin.extensionpoint;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Mono;

@Component
public class ExtensionGetter {

    private final ApplicationContext context;

    public ExtensionGetter(ApplicationContext context) {
        this.context = context;
    }

    public <T> Mono<T> getEnabledExtension(Class<T> extensionPoint) {
        return Mono.fromSupplier(() -> context.getBeanProvider(extensionPoint).getIfAvailable());
    }
}
