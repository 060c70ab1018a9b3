/*
 * Plugin lifecycle hooks for the documentation extensions. start() registers the Doc, DocTree,
 * Project and ProjectVersion schemes, with field indexes for the last three, then clears the
 * plugin's on-disk cache directory. stop() unregisters the same four schemes. delete() removes the
 * route-map ConfigMap stored under a fixed name.
 */
package run.halo.doc;

import java.io.IOException;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Component;
import org.springframework.util.FileSystemUtils;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.PluginsRootGetter;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;

@Slf4j
@EnableAsync
@Component
public class HaloDocPlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    private final ExtensionClient client;

    private final PluginsRootGetter pluginsRootGetter;

    public HaloDocPlugin(
        PluginContext pluginContext,
        SchemeManager schemeManager,
        ExtensionClient client,
        PluginsRootGetter pluginsRootGetter) {
        super(pluginContext);
        this.schemeManager = schemeManager;
        this.client = client;
        this.pluginsRootGetter = pluginsRootGetter;
    }

    @Override
    public void start() {
        schemeManager.register(Doc.class);
        // The indexes let DocTree objects be queried by priority, type and project version;
        // priority is indexed as its decimal string and type as its enum constant name.
        schemeManager.register(DocTree.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<DocTree, String>single("spec.priority", String.class)
                .indexFunc(tree -> String.valueOf(tree.getSpec().getPriority()))
            );
            indexSpecs.add(IndexSpecs.<DocTree, String>single("spec.type", String.class)
                .indexFunc(tree -> tree.getSpec().getType().name())
            );
            indexSpecs.add(IndexSpecs.<DocTree, String>single("spec.projectVersionName", String.class)
                .indexFunc(tree -> tree.getSpec().getProjectVersionName())
            );
        });
        // The slug index is unique, so a second Project with an existing slug is refused.
        schemeManager.register(Project.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<Project, String>single("spec.slug", String.class)
                .unique(true)
                .indexFunc(project -> project.getSpec().getSlug())
            );
        });
        // Version slugs are not unique here, so the same slug can appear under different projects,
        // which are looked up through the projectName index.
        schemeManager.register(ProjectVersion.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<ProjectVersion, String>single("spec.projectName", String.class)
                .indexFunc(p -> p.getSpec().getProjectName())
            );
            indexSpecs.add(IndexSpecs.<ProjectVersion, String>single("spec.slug", String.class)
                .indexFunc(projectVersion -> projectVersion.getSpec().getSlug())
            );
        });
        // The cache path is resolved under the plugins root on each start; if it does not exist,
        // deleteRecursively returns false without throwing.
        Path cacheDir = pluginsRootGetter.get().resolve("plugins/caches/docsme");
        try {
            FileSystemUtils.deleteRecursively(cacheDir);
        } catch (IOException e) {
            // A failed delete is only logged, so start still completes with the schemes registered
            // and any stale cache left in place.
            log.warn("Failed to delete doc plugin cache directory: {}", cacheDir, e);
        }
    }

    @Override
    public void stop() {
        // Each scheme is rebuilt from its class so the unregistered scheme matches the one
        // registered in start().
        schemeManager.unregister(Scheme.buildFromType(Doc.class));
        schemeManager.unregister(Scheme.buildFromType(DocTree.class));
        schemeManager.unregister(Scheme.buildFromType(Project.class));
        schemeManager.unregister(Scheme.buildFromType(ProjectVersion.class));
    }

    @Override
    public void delete() {
        // If the ConfigMap is absent nothing is deleted, so calling delete() repeatedly is
        // harmless.
        client.fetch(ConfigMap.class, "doc-tree-route-map.docsme.halo.run")
            .ifPresent(client::delete);
    }
}
