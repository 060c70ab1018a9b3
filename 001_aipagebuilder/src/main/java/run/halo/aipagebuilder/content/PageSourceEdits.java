/*
 * Builds a candidate page from edited source and validates it with the ContentPolicy in two steps.
 * prepare() runs the general check, and PreparedEdit.finish() adds the theme color-mode check only
 * when the CSS changed.
 */
package run.halo.aipagebuilder.content;

import run.halo.aipagebuilder.model.PageDocument;
import run.halo.aipagebuilder.theme.ThemeStyleContext;

public final class PageSourceEdits {
    private final ContentPolicy policy;

    public PageSourceEdits(ContentPolicy policy) {
        this.policy = policy;
    }

    public PreparedEdit prepare(PageDocument base, String html, String css, String js) {
        boolean cssChanged = !css.equals(base.css());
        boolean changed = !html.equals(base.html()) || cssChanged || !js.equals(base.js());
        // When the source is unchanged, the base document is kept as is, but it still goes through
        // validate.
        PageDocument candidate = changed
                ? new PageDocument(js.isEmpty() ? 1 : 2, "code", null, null, html, css, js)
                : base;
        policy.validate(candidate);
        return new PreparedEdit(candidate, changed, cssChanged);
    }

    /**
     * An inner class, so finish() reuses the outer policy.
     */
    public final class PreparedEdit {
        private final PageDocument candidate;
        private final boolean sourceChanged;
        private final boolean cssChanged;

        private PreparedEdit(PageDocument candidate, boolean sourceChanged, boolean cssChanged) {
            this.candidate = candidate;
            this.sourceChanged = sourceChanged;
            this.cssChanged = cssChanged;
        }

        public boolean sourceChanged() {
            return sourceChanged;
        }

        public boolean cssChanged() {
            return cssChanged;
        }

        public PageDocument finish(ThemeStyleContext theme) {
            if (cssChanged) {
                policy.validateThemeColorMode(candidate.css(), theme);
            }
            return candidate;
        }
    }
}
