// The host's root beans: the extension store and clients, the scheme registry with the host's own
// schemes, the URL helpers, the template name resolver and the plugins root.
package run.halo.launcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpRequest;
import org.springframework.util.StringUtils;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.Menu;
import run.halo.app.core.extension.MenuItem;
import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.attachment.Attachment;
import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.core.extension.content.Tag;
import run.halo.app.extension.BlockingExtensionClient;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.DefaultSchemeManager;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.InMemoryExtensionClient;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.Secret;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.PluginsRootGetter;
import run.halo.app.theme.TemplateNameResolver;

@Configuration(proxyBeanMethods = false)
public class HostConfiguration {

    @Bean
    SchemeManager schemeManager() {
        // Only these kinds are registered here, with only the phone index on User and the
        // subject-reference index on Snapshot added; the full host registers many more kinds, such
        // as Role, Setting and Comment, and more indexes on them.
        var schemeManager = new DefaultSchemeManager();
        schemeManager.register(ConfigMap.class);
        schemeManager.register(Secret.class);
        schemeManager.register(User.class, specs -> specs.add(
            IndexSpecs.<User, String>single("spec.phone", String.class)
                .indexFunc(user -> user.getSpec().getPhone())));
        schemeManager.register(Plugin.class);
        schemeManager.register(Theme.class);
        schemeManager.register(Post.class);
        schemeManager.register(SinglePage.class);
        schemeManager.register(Snapshot.class, specs -> specs.add(
            IndexSpecs.<Snapshot, String>single("spec.subjectRef", String.class)
                .indexFunc(snapshot -> Snapshot.toSubjectRefKey(snapshot.getSpec().getSubjectRef()))));
        // Read by 001's reference tools.
        schemeManager.register(Category.class);
        schemeManager.register(Tag.class);
        schemeManager.register(Menu.class);
        schemeManager.register(MenuItem.class);
        schemeManager.register(Attachment.class);
        return schemeManager;
    }

    @Bean
    InMemoryExtensionClient reactiveExtensionClient(SchemeManager schemeManager) {
        return new InMemoryExtensionClient(schemeManager);
    }

    @Bean
    ExtensionClient extensionClient(InMemoryExtensionClient client) {
        return new BlockingExtensionClient(client);
    }

    @Bean
    PluginsRootGetter pluginsRootGetter(LauncherProperties properties) {
        var root = properties.getWorkDir().resolve("plugins");
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return () -> root;
    }

    @Bean
    ExternalUrlSupplier externalUrlSupplier(LauncherProperties properties, Environment env) {
        return new ExternalUrlSupplier() {
            @Override
            public URI get() {
                var configured = properties.getExternalUrl();
                return URI.create(StringUtils.hasText(configured) ? configured
                    : "http://localhost:" + env.getProperty("local.server.port",
                    env.getProperty("server.port", "8090")));
            }

            @Override
            public URL getRaw() {
                return StringUtils.hasText(properties.getExternalUrl()) ? toUrl(get()) : null;
            }

            @Override
            public URL getURL(HttpRequest request) {
                if (StringUtils.hasText(properties.getExternalUrl())) {
                    return toUrl(get());
                }
                var uri = request.getURI();
                return toUrl(URI.create(uri.getScheme() + "://" + uri.getRawAuthority()));
            }
        };
    }

    private static URL toUrl(URI uri) {
        try {
            return URI.create(uri.toString().replaceAll("/+$", "")).toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Bean
    ExternalLinkProcessor externalLinkProcessor(ExternalUrlSupplier externalUrl) {
        return link -> link != null && link.startsWith("/") && !link.startsWith("//")
            ? externalUrl.get().toString().replaceAll("/+$", "") + link : link;
    }

    /**
     * The active theme's templates folder is searched first (see ThemeConfiguration), so the
     * resolved name is the asked one.
     */
    @Bean
    TemplateNameResolver templateNameResolver() {
        return (exchange, name) -> Mono.just(name);
    }
}
