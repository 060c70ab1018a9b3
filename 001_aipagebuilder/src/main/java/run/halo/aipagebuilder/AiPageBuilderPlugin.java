/*
 * Makes the plugin's stored types known to the extension store for as long as the plugin runs.
 * start() registers each type, passing a lambda that adds single-field string indexes, each
 * computed from the object's spec; Instant fields go through time() so they index as text. stop()
 * undoes start() one type per call, so a type added to start() needs a matching unregister line
 * there. Apart from the injected scheme manager, no state links the two calls.
 */
package run.halo.aipagebuilder;

import java.time.Instant;

import org.springframework.stereotype.Component;

import run.halo.aipagebuilder.model.PageChatCheckpoint;
import run.halo.aipagebuilder.model.PageChatSession;
import run.halo.aipagebuilder.model.PageChatTurnRecord;
import run.halo.aipagebuilder.model.SiteMemory;
import run.halo.aipagebuilder.model.ThemePage;
import run.halo.aipagebuilder.model.ThemePageRevision;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

/**
 * Registers the page builder's six extension schemes, with an index for each field the queries
 * filter or sort on, and unregisters them on stop.
 */
@Component
public class AiPageBuilderPlugin extends BasePlugin {

    /**
     * Held so stop() can remove the same schemes that start() added.
     */
    private final SchemeManager schemeManager;

    /**
     * Spring supplies both arguments through constructor injection; the context is handed on to
     * BasePlugin.
     */
    public AiPageBuilderPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        schemeManager.register(ThemePage.class, indexSpecs -> {
            // Unique, so two pages can never hold one route; pages without a slug are not indexed.
            indexSpecs.add(IndexSpecs.<ThemePage, String>single("spec.slug", String.class)
                .unique(true)
                .indexFunc(page -> page.getSpec().getSlug()));
            // Not unique, so several pages may share a title.
            indexSpecs.add(IndexSpecs.<ThemePage, String>single("spec.title", String.class)
                .indexFunc(page -> page.getSpec().getTitle()));
            // Not unique; the key is the raw string the spec holds.
            indexSpecs.add(IndexSpecs.<ThemePage, String>single("spec.publishedRevision", String.class)
                .indexFunc(page -> page.getSpec().getPublishedRevision()));
            // Indexed as text through time(), so a page with no update time gets a null key
            // instead of failing.
            indexSpecs.add(IndexSpecs.<ThemePage, String>single("spec.updatedAt", String.class)
                .indexFunc(page -> time(page.getSpec().getUpdatedAt())));
        });
        // Revisions carry only a page-name index, so a page's revisions are looked up by that
        // name.
        schemeManager.register(ThemePageRevision.class, indexSpecs ->
            indexSpecs.add(IndexSpecs.<ThemePageRevision, String>single("spec.pageName", String.class)
                .indexFunc(revision -> revision.getSpec().getPageName())));
        schemeManager.register(PageChatSession.class, indexSpecs -> {
            // Sessions are indexed by page and by update time, the second again as text via
            // time().
            indexSpecs.add(IndexSpecs.<PageChatSession, String>single("spec.pageName", String.class)
                .indexFunc(session -> session.getSpec().getPageName()));
            indexSpecs.add(IndexSpecs.<PageChatSession, String>single("spec.updatedAt", String.class)
                .indexFunc(session -> time(session.getSpec().getUpdatedAt())));
        });
        schemeManager.register(PageChatCheckpoint.class, indexSpecs ->
            indexSpecs.add(IndexSpecs.<PageChatCheckpoint, String>single("spec.pageName", String.class)
                .indexFunc(checkpoint -> checkpoint.getSpec().getPageName())));
        // Each turn record is indexed by page, session, run and sort key; the sort key is a
        // string, so its order is text order.
        schemeManager.register(PageChatTurnRecord.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<PageChatTurnRecord, String>single("spec.pageName", String.class)
                .indexFunc(record -> record.getSpec().getPageName()));
            indexSpecs.add(IndexSpecs.<PageChatTurnRecord, String>single("spec.sessionId", String.class)
                .indexFunc(record -> record.getSpec().getSessionId()));
            indexSpecs.add(IndexSpecs.<PageChatTurnRecord, String>single("spec.runId", String.class)
                .indexFunc(record -> record.getSpec().getRunId()));
            indexSpecs.add(IndexSpecs.<PageChatTurnRecord, String>single("spec.sortKey", String.class)
                .indexFunc(record -> record.getSpec().getSortKey()));
        });
        // A singleton named "site-memory", read by name only.
        schemeManager.register(SiteMemory.class);
    }

    @Override
    public void stop() {
        // The same six types that start() registers.
        schemeManager.unregister(Scheme.buildFromType(ThemePage.class));
        schemeManager.unregister(Scheme.buildFromType(ThemePageRevision.class));
        schemeManager.unregister(Scheme.buildFromType(PageChatSession.class));
        schemeManager.unregister(Scheme.buildFromType(PageChatCheckpoint.class));
        schemeManager.unregister(Scheme.buildFromType(PageChatTurnRecord.class));
        schemeManager.unregister(Scheme.buildFromType(SiteMemory.class));
    }

    // ISO-8601 text, which the store sorts as time.
    private static String time(Instant value) {
        // A null Instant maps to a null key rather than throwing.
        return value == null ? null : value.toString();
    }
}
