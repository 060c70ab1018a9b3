// Seeds the host's state at start from YAML: the built-in seeds/*.yaml, then any files in the
// halo.seed-dir setting; an object that exists is left alone. The default theme's files are copied
// into the work dir, which becomes the seeded theme's location.
package run.halo.launcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;

@Slf4j
@Component
public class Seeder implements SmartInitializingSingleton {

    private final ReactiveExtensionClient client;

    private final LauncherProperties properties;

    public Seeder(ReactiveExtensionClient client, LauncherProperties properties) {
        this.client = client;
        this.properties = properties;
    }

    static Path themeDir(LauncherProperties properties) {
        return properties.getWorkDir().toAbsolutePath().resolve("themes").resolve("default");
    }

    @Override
    public void afterSingletonsInstantiated() {
        try {
            copyTheme();
            var resolver = new PathMatchingResourcePatternResolver();
            var seeds = new ArrayList<>(Arrays.asList(resolver.getResources("classpath*:seeds/*.yaml")));
            seeds.sort(Comparator.comparing(Resource::getFilename));
            if (properties.getSeedDir() != null && Files.isDirectory(properties.getSeedDir())) {
                try (var files = Files.list(properties.getSeedDir())) {
                    files.filter(file -> file.toString().endsWith(".yaml")).sorted()
                        .forEach(file -> seeds.add(new FileSystemResource(file)));
                }
            }
            for (var seed : seeds) {
                for (var document : yamlDocuments(seed)) {
                    seed(new Unstructured(document));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void seed(Unstructured extension) {
        if ("Theme".equals(extension.getKind())) {
            var theme = Unstructured.OBJECT_MAPPER.convertValue(extension, Theme.class);
            if (theme.getStatus().getLocation() == null) {
                theme.getStatus().setLocation(themeDir(properties).toString());
            }
            extension = Unstructured.OBJECT_MAPPER.convertValue(theme, Unstructured.class);
        }
        createIfAbsent(client, extension);
    }

    /**
     * The maps of a YAML file's documents (other documents are passed over).
     */
    static List<Map<String, Object>> yamlDocuments(Resource resource) throws IOException {
        try (var in = resource.getInputStream()) {
            var documents = new ArrayList<Map<String, Object>>();
            for (var document : new Yaml().loadAll(in)) {
                if (document instanceof Map<?, ?> map) {
                    @SuppressWarnings("unchecked")
                    var typed = (Map<String, Object>) map;
                    documents.add(typed);
                }
            }
            return documents;
        }
    }

    /**
     * Creates the object unless one of its kind and name is stored already.
     */
    static void createIfAbsent(ReactiveExtensionClient client, Unstructured extension) {
        var exists = client.fetch(extension.groupVersionKind(), extension.getMetadata().getName())
            .hasElement().block();
        if (!Boolean.TRUE.equals(exists)) {
            client.create(extension).block();
        }
    }

    private void copyTheme() throws IOException {
        var target = themeDir(properties);
        Files.createDirectories(target.resolve("templates"));
        var prefix = "themes/default/";
        for (var resource : new PathMatchingResourcePatternResolver()
            .getResources("classpath*:" + prefix + "**")) {
            if (!resource.isReadable()) {
                continue;
            }
            var url = resource.getURL().toString();
            var relative = url.substring(url.lastIndexOf(prefix) + prefix.length());
            var file = target.resolve(relative);
            Files.createDirectories(file.getParent());
            try (var in = resource.getInputStream()) {
                Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        log.info("Theme files in {}", target);
    }
}
