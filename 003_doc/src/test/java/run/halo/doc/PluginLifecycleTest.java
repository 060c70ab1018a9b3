/*
 * Takes the plugin through stop, start and delete on a live site and checks what each step leaves
 * behind: the registered schemes, the public route to a page, and the stored route map.
 */
package run.halo.doc;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.SchemeManager;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;

/**
 * Job 10: the plugin's start, stop and delete as the launcher runs them. It deletes the plugin,
 * so the program is booted afresh after it.
 */
@DirtiesContext
class PluginLifecycleTest extends DocsmeTestSupport {

    @Autowired
    SchemeManager schemeManager;

    /**
     * A kind counts as registered when the scheme manager knows its group, version and kind.
     */
    boolean registered(Class<? extends run.halo.app.extension.Extension> type) {
        return schemeManager.fetch(GroupVersionKind.fromExtension(type)).isPresent();
    }

    @Test
    void stopUnregistersTheSchemesStartBringsBackTheRoutesAndDeleteDropsTheRouteMap() {
        assertThat(get(Plugin.class, "docsme").getStatus().getPhase()).isEqualTo("STARTED");
        site("cycle");
        plugins.stopPlugin("docsme");
        // Stopping removes all four schemes. The route map ConfigMap still lists the page, yet the
        // public route answers 404.
        assertThat(registered(Doc.class) || registered(DocTree.class) || registered(Project.class)
            || registered(ProjectVersion.class)).isFalse();
        var routeMap = get(ConfigMap.class, "doc-tree-route-map.docsme.halo.run");
        assertThat(routeMap.getData().get("doc-tree-route-map.json")).contains("cycle-intro");
        anonymous.get().uri("/docs/cycle/guide/intro").exchange().expectStatus().isNotFound();

        plugins.startPlugin("docsme");
        // Starting registers the schemes again, and the same page is served once more.
        assertThat(registered(Doc.class) && registered(DocTree.class) && registered(Project.class)
            && registered(ProjectVersion.class)).isTrue();
        anonymous.get().uri("/docs/cycle/guide/intro").exchange().expectStatus().isOk();

        // Projects are removed while the plugin still runs; deleting the plugin then removes the
        // route map too.
        deleteProjects();
        plugins.deletePlugin("docsme");
        assertThat(client.fetch(ConfigMap.class, "doc-tree-route-map.docsme.halo.run").block())
            .isNull();
    }
}
