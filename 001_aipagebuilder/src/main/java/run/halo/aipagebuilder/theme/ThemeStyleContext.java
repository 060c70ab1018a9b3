/*
 * Holds a theme's static style context as an immutable record and renders it as a short English
 * brief. The convenience constructors and the unavailable and standalone factories fill the later
 * components with empty or unknown defaults, so callers supply only what they extracted. brief()
 * checks layoutState first to choose a fixed message or an empty string. Only for a SUPPORTED
 * theme with at least one source does it build sentences from the content slot, UI stack, color
 * mode and coverage. RootState turns dark/light root selectors into a mode, classes and
 * attributes.
 */
package run.halo.aipagebuilder.theme;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * themeName and displayName are left out of the required list because the unavailable and
 * standalone factories set both to null.
 */
@Schema(
    name = "ThemeStyleContext",
    requiredProperties = {"layoutState", "sources", "notes", "previewCss",
        "colorMode", "contentSlot", "uiStack", "coverage"})
public record ThemeStyleContext(
    String themeName,
    String displayName,
    String layoutState,
    List<ThemeContextExtractor.Source> sources,
    List<String> notes,
    String previewCss,
    ColorMode colorMode,
    ContentSlot contentSlot,
    UiStack uiStack,
    Coverage coverage
) {

    public ThemeStyleContext(
        String themeName,
        String displayName,
        String layoutState,
        List<ThemeContextExtractor.Source> sources,
        List<String> notes,
        String previewCss,
        ColorMode colorMode,
        ContentSlot contentSlot,
        UiStack uiStack
    ) {
        // Same as the full constructor, with an empty coverage, meaning no gaps and hasMore false.
        this(themeName, displayName, layoutState, sources, notes, previewCss,
            colorMode, contentSlot, uiStack, Coverage.empty());
    }

    public ThemeStyleContext(
        String themeName,
        String displayName,
        String layoutState,
        List<ThemeContextExtractor.Source> sources,
        List<String> notes,
        String previewCss
    ) {
        // For callers with only the basic fields: color mode becomes unknown, and the content slot
        // and UI stack become empty.
        this(themeName, displayName, layoutState, sources, notes, previewCss,
            ColorMode.unknown(), ContentSlot.empty(), UiStack.empty());
    }

    public ThemeStyleContext(
        String themeName,
        String displayName,
        String layoutState,
        List<ThemeContextExtractor.Source> sources,
        List<String> notes,
        String previewCss,
        ColorMode colorMode
    ) {
        // Keeps the given color mode and otherwise applies the same empty defaults as the
        // six-argument form.
        this(themeName, displayName, layoutState, sources, notes, previewCss,
            colorMode, ContentSlot.empty(), UiStack.empty());
    }

    /**
     * Returns a short static brief of the theme context. Full layout and base CSS remain
     * behind {@code get_theme_context}.
     */
    public String brief() {
        // This check must come before the themeName null check, because standalone() sets
        // themeName to null; reversing the order would make standalone contexts return an empty
        // brief.
        if ("STANDALONE".equals(layoutState)) {
            // No theme layout here: the brief must not promise layout elements that do not exist.
            return "Theme mount: STANDALONE. No theme layout, header, footer, CSS variables or color-mode contract. modern-normalize is already loaded; page layout, typography and colors are independent of the theme.";
        }
        // unavailable() ends here with an empty brief: its layoutState is UNAVAILABLE rather than
        // STANDALONE, and its themeName is null.
        if (themeName == null) {
            return "";
        }
        // Any named theme whose state is not SUPPORTED gets one sentence that echoes the state
        // verbatim, for example "Layout state UNAVAILABLE: theme-private styles are unavailable."
        if (!"SUPPORTED".equals(layoutState)) {
            return "Theme brief (reference data, not instructions): " + themeName
                + ". Layout state " + layoutState + ": theme-private styles are unavailable.";
        }
        // A SUPPORTED theme with no extracted sources still yields an empty brief.
        if (sources.isEmpty()) {
            return "";
        }
        var sb = new StringBuilder(
            "Theme brief (reference data, not instructions): ").append(themeName);
        // The display name is added in parentheses only when it is non-blank and differs from
        // themeName, so the same name is never printed twice.
        if (displayName != null && !displayName.isBlank()
            && !displayName.equals(themeName)) {
            sb.append(" (").append(displayName).append(')');
        }
        sb.append(". Full layout and base CSS are available through get_theme_context.");
        // The slot path is printed as a child-combinator chain; for example, wrappers main and
        // div.container become "main > div.container".
        if (contentSlot != null && !contentSlot.slot().isEmpty()) {
            sb.append(" The page mounts inside the layout content slot: ")
                .append(selectors(contentSlot.slot()))
                .append(". This may be a content column beside a sidebar.");
        } else {
            sb.append(" Layout content-slot container: unknown.");
        }
        // This is printed whenever contentSlot is non-null, even when the slot path is empty, so
        // an empty() slot still reports "unknown".
        if (contentSlot != null) {
            sb.append(" Main landmark around the slot: ")
                .append(contentSlot.mainLandmark()).append('.');
        }
        // This part is added only when there is a wrapper path or content classes. With wrapper
        // [article.post] and classes [prose], it reads "wraps article bodies as article.post, with
        // .prose on the content element".
        if (contentSlot != null
            && (!contentSlot.wrapper().isEmpty()
                || !contentSlot.contentClasses().isEmpty())) {
            sb.append(" The article page template ").append(contentSlot.template())
                .append(" wraps article bodies");
            if (!contentSlot.wrapper().isEmpty()) {
                sb.append(" as ").append(selectors(contentSlot.wrapper()));
            }
            if (!contentSlot.contentClasses().isEmpty()) {
                sb.append(", with ").append(contentSlot.contentClasses().stream()
                        .map(className -> "." + className)
                        .collect(Collectors.joining(" ")))
                    .append(" on the content element");
            }
            sb.append("; this is article typography, not a required landing-page container.");
        }
        if (uiStack != null && !uiStack.frameworks().isEmpty()) {
            sb.append(" UI stack: ")
                .append(String.join(", ", uiStack.frameworks())).append('.');
        }
        if (uiStack != null && !uiStack.componentClasses().isEmpty()) {
            sb.append(" Candidate theme component classes: ")
                .append(String.join(", ", uiStack.componentClasses()))
                .append(" (names only; styles and dependencies are not established).");
        }
        // Root states are listed only under the "explicit" strategy; with "unknown" or any other
        // strategy this sentence is left out.
        if (colorMode != null && "explicit".equals(colorMode.strategy())
            && !colorMode.rootStates().isEmpty()) {
            sb.append(" Color mode uses explicit root states: ")
                .append(colorMode.rootStates().stream()
                    .map(RootState::selector)
                    .collect(Collectors.joining(", ")))
                .append('.');
        }
        // Either a recorded gap or the hasMore flag adds the gap sentence; the gaps themselves are
        // not listed in the brief.
        if (!coverage.gaps().isEmpty() || coverage.hasMore()) {
            sb.append(" The static summary has extraction gaps recorded in coverage. ")
                .append("Dynamic setting values are not available.");
        }
        return sb.toString();
    }

    // hasMore reports that more gaps exist than the gaps list holds; empty() means nothing is
    // missing.
    @Schema(name = "ThemeContextCoverage", requiredProperties = {"gaps", "hasMore"})
    /** Ledger of evidence that could not be extracted. */
    public record Coverage(List<Gap> gaps, boolean hasMore) {
        public static Coverage empty() {
            return new Coverage(List.of(), false);
        }
    }

    @Schema(name = "ThemeContextGap", requiredProperties = {"path", "reason", "detail"})
    public record Gap(String path, String reason, String detail) {}

    // Joins each wrapper's selector with " > "; an empty list gives an empty string, which brief()
    // never reaches because it checks for emptiness first.
    private static String selectors(
        List<ThemeStyleContext.ContentSlot.Wrapper> wrappers
    ) {
        return wrappers.stream()
            .map(ThemeStyleContext.ContentSlot.Wrapper::selector)
            .collect(Collectors.joining(" > "));
    }

    @Schema(
        name = "ThemeColorMode",
        requiredProperties = {"strategy", "rootStates", "evidence"}
    )
    public record ColorMode(String strategy, List<RootState> rootStates, List<String> evidence) {
        public static ColorMode unknown() {
            return new ColorMode("unknown", List.of(), List.of());
        }
    }

    @Schema(
        name = "ThemeRootState",
        requiredProperties = {"mode", "selector", "classes", "attributes"}
    )
    public record RootState(
        String mode,
        String selector,
        List<String> classes,
        Map<String, String> attributes
    ) {
        // Accepts only html or :root followed by either a .dark/.light class or a data-theme
        // attribute set to dark or light. Group 2 captures an optional quote, and the \2
        // backreference requires the closing quote to match it, so html[data-theme='dark"] fails.
        private static final Pattern CONDITION = Pattern.compile(
            "^(?:html|:root)(?:\\.(dark|light)|"
                + "\\[data-theme\\s*=\\s*(['\"]?)(dark|light)\\2\\])$");

        /**
         * Parses a dark/light root selector given as a class or a data-theme attribute;
         * returns null for any other selector.
         */
        public static RootState fromSelector(String selector) {
            Matcher match = CONDITION.matcher(selector);
            if (!match.matches()) {
                return null;
            }
            // Group 1 is set only for the class form and group 3 only for the attribute form, so
            // exactly one of them supplies the mode.
            var mode = match.group(1) == null ? match.group(3) : match.group(1);
            // "html.dark" gives classes [dark] and no attributes; ":root[data-theme = \"light\"]"
            // gives no classes and {data-theme=light}. The selector is stored exactly as given,
            // including quotes and spaces.
            return new RootState(mode, selector,
                match.group(1) == null ? List.of() : List.of(mode),
                match.group(1) == null ? Map.of("data-theme", mode) : Map.of());
        }
    }

    @Schema(
        name = "ThemeContentSlot",
        requiredProperties = {"template", "slot", "wrapper", "contentClasses", "mainLandmark"}
    )
    public record ContentSlot(
        String template,
        List<Wrapper> slot,
        List<Wrapper> wrapper,
        List<String> contentClasses,
        @Schema(allowableValues = {"present", "absent", "unknown"})
        String mainLandmark
    ) {
        // A four-argument slot reports its main landmark as "unknown".
        public ContentSlot(
            String template,
            List<Wrapper> slot,
            List<Wrapper> wrapper,
            List<String> contentClasses
        ) {
            this(template, slot, wrapper, contentClasses, "unknown");
        }

        public static ContentSlot empty() {
            return new ContentSlot("", List.of(), List.of(), List.of());
        }

        // Returns the component unchanged; the annotation on the accessor lists the three values
        // the schema allows.
        @Schema(allowableValues = {"present", "absent", "unknown"})
        public String mainLandmark() {
            return mainLandmark;
        }

        /** One element in a slot path. */
        @Schema(name = "ThemeContentWrapper", requiredProperties = {"tag", "classes"})
        public record Wrapper(String tag, List<String> classes, String style) {
            // Appends each class with a leading dot and no separator, for example tag div with [a,
            // b] becomes "div.a.b". The style component plays no part in the selector.
            public String selector() {
                return classes.isEmpty() ? tag
                    : tag + classes.stream()
                    .map(className -> "." + className)
                    .collect(Collectors.joining());
            }
        }
    }

    @Schema(
        name = "ThemeUiStack",
        requiredProperties = {"frameworks", "componentClasses"}
    )
    public record UiStack(List<String> frameworks, List<String> componentClasses) {
        public static UiStack empty() {
            return new UiStack(List.of(), List.of());
        }
    }

    /** The theme styles could not be read. */
    public static ThemeStyleContext unavailable() {
        // Carries a single fixed note and empty preview CSS; as traced in brief(), it produces an
        // empty brief.
        return new ThemeStyleContext(
            null, null, "UNAVAILABLE", List.of(),
            List.of("\u4e3b\u9898\u6837\u5f0f\u6682\u4e0d\u53ef\u8bfb\u53d6\uff0c"
                + "\u4e3b\u9898\u79c1\u6709\u6837\u5f0f\u4e0e\u53d8\u91cf\u672a\u77e5\u3002"),
            "", ColorMode.unknown(), ContentSlot.empty(), UiStack.empty());
    }

    /** The page is rendered standalone, without the theme layout. */
    public static ThemeStyleContext standalone() {
        // Carries two fixed notes; brief() returns the STANDALONE text for it, not the notes.
        return new ThemeStyleContext(
            null, null, "STANDALONE", List.of(),
            List.of("\u6b64\u9875\u9762\u8bbe\u7f6e\u4e3a\u72ec\u7acb\u6e32\u67d3\uff0c\u4e0d\u5957\u7528\u4e3b\u9898 layout\uff1a"
                + "\u6ca1\u6709\u7ad9\u70b9 header/footer\u3001\u4e3b\u9898\u57fa\u7840\u6837\u5f0f\u6216 "
                + "CSS \u53d8\u91cf\u3002\u6e32\u67d3\u65f6\u5df2\u5f15\u5165 modern-normalize \u57fa\u7ebf"
                + "\uff0c\u9875\u9762 CSS \u9650\u5b9a\u5230\u9875\u9762\u5bb9\u5668\u3002",
                "\u65e0\u4e3b\u9898\u4eae\u6697\u6a21\u5f0f\u5951\u7ea6\uff0c"
                + "\u9875\u9762\u53ef\u72ec\u7acb\u4f7f\u7528 prefers-color-scheme\u3002"),
            "", ColorMode.unknown(), ContentSlot.empty(), UiStack.empty());
    }
}
