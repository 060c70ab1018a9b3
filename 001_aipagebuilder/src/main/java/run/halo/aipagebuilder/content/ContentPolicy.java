/*
 * Enforces the server's rules for page source and reshapes accepted CSS for rendering. validate()
 * checks a whole PageDocument's version and mode, then hands each field to validateHtml,
 * validateCss and validateJs, so the first failing check decides the 400 reason. HTML is checked
 * twice: once as raw text for shell and forbidden tags, then element by element after Jsoup parses
 * it, using the same problem() tests that sanitizeHtml uses to strip instead of reject. CSS passes
 * text bans and is then parsed into a rule tree that checkRules walks; renderCss and
 * validateThemeColorMode reuse that parse.
 */
package run.halo.aipagebuilder.content;

import com.helger.css.decl.AbstractHasTopLevelRules;
import com.helger.css.decl.CSSExpressionMemberTermURI;
import com.helger.css.decl.CSSMediaRule;
import com.helger.css.decl.CSSSelector;
import com.helger.css.decl.CSSSelectorSimpleMember;
import com.helger.css.decl.CSSStyleRule;
import com.helger.css.decl.CSSSupportsRule;
import com.helger.css.decl.CascadingStyleSheet;
import com.helger.css.decl.ECSSSelectorCombinator;
import com.helger.css.decl.ICSSSelectorMember;
import com.helger.css.reader.CSSReader;
import com.helger.css.reader.CSSReaderSettings;
import com.helger.css.reader.errorhandler.CollectingCSSParseErrorHandler;
import com.helger.css.writer.CSSWriter;
import com.helger.css.writer.CSSWriterSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

import run.halo.aipagebuilder.model.PageDocument;
import run.halo.aipagebuilder.theme.ThemeStyleContext;

/**
 * The server's rules for page source. HTML is an allowlisted body fragment without scripts,
 * frames, SVG, forms or event handlers; CSS holds ordinary rules, variables, @media and @supports
 * only; JS is bounded. Every rejection is a 400 whose reason tells the author what to change.
 */
@Component
public class ContentPolicy {
    /**
     * Limits count String.length(), that is UTF-16 code units; in this class MAX_TITLE and
     * MAX_DESCRIPTION are only reported by capabilities(), not checked.
     */
    public static final int MAX_HTML = 200_000;
    public static final int MAX_CSS = 100_000;
    public static final int MAX_JS = 100_000;
    public static final int MAX_TITLE = 200;
    public static final int MAX_DESCRIPTION = 1000;

    /**
     * Allowlist of lowercase element names; a tag outside it is refused even when it is not in
     * FORBIDDEN_TAGS, only with a less specific message.
     */
    private static final Set<String> TAGS = Set.of(
            "a", "abbr", "address", "article", "aside", "audio", "b", "bdi", "bdo", "blockquote",
            "br", "button", "caption", "cite", "code", "col", "colgroup", "data", "dd", "del",
            "details", "dfn", "div", "dl", "dt", "em", "figcaption", "figure", "footer", "h1",
            "h2", "h3", "h4", "h5", "h6", "header", "hgroup", "hr", "i", "img", "ins", "kbd",
            "li", "main", "mark", "meter", "nav", "ol", "p", "picture", "pre", "progress", "q",
            "rp", "rt", "ruby", "s", "samp", "section", "small", "source", "span", "strong",
            "sub", "summary", "sup", "table", "tbody", "td", "tfoot", "th", "thead", "time",
            "tr", "track", "u", "ul", "var", "video", "wbr");

    /**
     * Allowed attribute names besides the aria-* and data-* patterns accepted in
     * problem(Attribute); names are compared after lowercasing.
     */
    private static final Set<String> ATTRIBUTES = Set.of(
            "id", "class", "title", "lang", "dir", "hidden", "tabindex", "role", "translate",
            "href", "target", "rel", "hreflang", "download", "src", "srcset", "sizes", "alt",
            "width", "height", "loading", "decoding", "type", "media", "poster", "controls",
            "autoplay", "loop", "muted", "playsinline", "preload", "kind", "srclang", "label",
            "default", "colspan", "rowspan", "headers", "scope", "abbr", "span", "start",
            "reversed", "value", "datetime", "cite", "open", "disabled", "name", "min", "max",
            "low", "high", "optimum");

    /**
     * Values of these attributes must pass safeUrls; for srcset each candidate's URL is checked on
     * its own.
     */
    private static final Set<String> URL_ATTRIBUTES = Set.of("href", "src", "srcset", "poster", "cite");

    /**
     * Checked both in the raw text and on parsed elements, before TAGS, so these names get the
     * fuller forbiddenTag message. label sits here as a tag while the label attribute stays
     * allowed in ATTRIBUTES.
     */
    private static final Set<String> FORBIDDEN_TAGS = Set.of(
            "script", "iframe", "svg", "form", "input", "textarea", "select", "option", "label",
            "style", "link", "meta", "base", "object", "embed", "frame", "frameset", "math",
            "template", "noscript", "title", "canvas", "dialog", "portal", "applet");

    /**
     * The \b keeps longer names out: "<header>" does not match because the letter after "head"
     * continues the word, while "< BODY>" matches through the optional spaces and the case flag.
     */
    private static final Pattern SHELL = Pattern.compile(
            "<\\s*(?:!doctype|html|head|body)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Captures the name after an opening "<", so "< Script" yields "Script", lowered to "script"
     * below; closing tags are not captured, and plain text such as "1 < select" is read as a tag
     * too.
     */
    private static final Pattern TAG = Pattern.compile("<\\s*([a-zA-Z][a-zA-Z0-9-]*)");

    private static final Pattern CSS_FORBIDDEN = Pattern.compile(
            "@(?:-[a-z]+-)?(?:import|namespace|font-face|keyframes)\\b|expression\\s*\\(|javascript:|vbscript:"
                    + "|behavior\\s*:|-moz-binding", Pattern.CASE_INSENSITIVE);

    /**
     * Finds a custom property declaration by its trailing colon; a use such as var(--x) has no
     * colon after the name and is not collected.
     */
    private static final Pattern CSS_VARIABLE = Pattern.compile("(--[A-Za-z0-9_-]+)\\s*:");

    /**
     * Compared with serialized selector text, so html.dark or :root .x are not bare roots.
     */
    private static final Set<String> ROOTS = Set.of("html", "body", ":root");

    private static final CSSWriterSettings CSS_SETTINGS = new CSSWriterSettings(true);

    public void validate(PageDocument document) {
        if (document == null) {
            throw invalid("页面内容不能为空");
        }
        // Only versions 1 and 2 pass; the mode check below compares exactly, so "Visual" is
        // refused.
        if (document.schemaVersion() != 1 && document.schemaVersion() != 2) {
            throw invalid("不支持的页面格式版本：" + document.schemaVersion());
        }
        if (!"visual".equals(document.mode()) && !"code".equals(document.mode())) {
            throw invalid("页面模式须为 visual 或 code");
        }
        // Version 1 documents predate page scripts.
        if (document.schemaVersion() == 1 && !document.js().isEmpty()) {
            throw invalid("页面格式版本 1 不支持 JavaScript，请使用版本 2");
        }
        // Field checks run in this order, so an HTML problem is reported before any CSS or JS one.
        validateHtml(document.html());
        validateCss(document.css());
        validateJs(document.js());
    }

    public void validateHtml(String html) {
        if (html == null) {
            throw invalid("html 必须是字符串");
        }
        if (html.length() > MAX_HTML) {
            throw invalid("HTML 不能超过 " + MAX_HTML + " 个字符");
        }
        if (SHELL.matcher(html).find()) {
            throw invalid("HTML 只能是正文片段，不能包含 doctype、html、head 或 body 文档外壳");
        }
        // The raw text is checked too, because the parser drops some tags it cannot place.
        var tags = TAG.matcher(html);
        while (tags.find()) {
            var tag = tags.group(1).toLowerCase(Locale.ROOT);
            if (FORBIDDEN_TAGS.contains(tag)) {
                throw invalid(forbiddenTag(tag));
            }
        }
        // elements() leaves out the body wrapper Jsoup adds, so only authored elements are judged;
        // the first offending element or attribute in document order is reported.
        for (var element : elements(html)) {
            var problem = problem(element);
            if (problem != null) {
                throw invalid(problem);
            }
            for (var attribute : element.attributes()) {
                problem = problem(attribute);
                if (problem != null) {
                    throw invalid(problem);
                }
            }
        }
    }

    /**
     * Drops whatever validateHtml would refuse: disallowed elements with their content, and
     * disallowed attributes. Whitespace is kept as written.
     */
    public String sanitizeHtml(String html) {
        // A null input is treated as empty text, giving an empty result.
        Document document = Jsoup.parseBodyFragment(html == null ? "" : html);
        document.outputSettings().prettyPrint(false);
        // getAllElements lists a parent before its children; once a parent is removed its children
        // go with it, so whatever is done to them afterwards never reaches the output.
        for (var element : document.body().getAllElements()) {
            if (element == document.body() || element.parent() == null) {
                continue;
            }
            if (problem(element) != null) {
                element.remove();
                continue;
            }
            // Names are gathered first and removed afterwards, so the attribute list is not
            // changed while it is being walked.
            var refused = new ArrayList<String>();
            for (var attribute : element.attributes()) {
                if (problem(attribute) != null) {
                    refused.add(attribute.getKey());
                }
            }
            refused.forEach(element::removeAttr);
        }
        return document.body().html();
    }

    public void validateCss(String css) {
        if (css == null) {
            throw invalid("css 必须是字符串");
        }
        if (css.length() > MAX_CSS) {
            throw invalid("CSS 不能超过 " + MAX_CSS + " 个字符");
        }
        // With escapes excluded, the text patterns below see property names and keywords exactly
        // as the parser will read them.
        if (css.indexOf('\\') >= 0) {
            throw invalid("CSS 不能包含反斜杠转义字符");
        }
        // This also refuses range media queries: "@media (width < 600px)" fails here, while
        // "@media (max-width: 600px)" passes.
        if (css.indexOf('<') >= 0) {
            throw invalid("CSS 不能包含 HTML 标签或 < 字符；媒体查询请使用 min-width/max-width");
        }
        var forbidden = CSS_FORBIDDEN.matcher(css);
        if (forbidden.find()) {
            throw invalid("CSS 不能包含 " + forbidden.group().trim()
                    + "；不支持 @import、@namespace、@font-face、@keyframes、expression 或脚本 URL");
        }
        // parse() throws the 400 itself on any syntax error, so later steps always get a tree.
        var stylesheet = parse(css);
        if (stylesheet.hasImportRules() || stylesheet.hasNamespaceRules()) {
            throw invalid("CSS 不能包含 @import 或 @namespace");
        }
        // Walks rules and nested @media/@supports blocks, refusing other at-rules and unsafe url()
        // values.
        checkRules(stylesheet);
    }

    /**
     * A null js passes; only the length is bounded, the script text is not inspected.
     */
    public void validateJs(String js) {
        if (js != null && js.length() > MAX_JS) {
            throw invalid("JavaScript 不能超过 " + MAX_JS + " 个字符");
        }
    }

    /**
     * A theme with explicit light/dark root states owns the color mode: page CSS may not switch
     * on the system preference, nor redefine the theme's variables at the root, which would shadow
     * the values the theme sets for each mode. Other themes, standalone pages and unknown contexts
     * pass.
     */
    public void validateThemeColorMode(String css, ThemeStyleContext theme) {
        if (css == null || theme == null || theme.colorMode() == null
                || !"explicit".equals(theme.colorMode().strategy())) {
            return;
        }
        // A plain substring test on the lowercased text, so the word is refused even inside a
        // comment.
        if (css.toLowerCase(Locale.ROOT).contains("prefers-color-scheme")) {
            throw invalid("当前主题通过根元素状态切换亮暗模式，页面 CSS 不能用 prefers-color-scheme 覆盖主题模式；"
                    + "请使用主题变量或主题的根状态选择器");
        }
        var themeVariables = new HashSet<String>();
        // Theme variable names come from the preview CSS plus every source of kind css, joined by
        // newlines so the sources do not run together.
        var themeCss = new StringBuilder(theme.previewCss() == null ? "" : theme.previewCss());
        if (theme.sources() != null) {
            theme.sources().stream().filter(source -> "css".equals(source.kind()))
                    .forEach(source -> themeCss.append('\n').append(source.content()));
        }
        var declared = CSS_VARIABLE.matcher(themeCss);
        while (declared.find()) {
            themeVariables.add(declared.group(1));
        }
        // With no theme variables there is nothing to shadow, so the page CSS is not even parsed.
        if (themeVariables.isEmpty()) {
            return;
        }
        // styleRules also reaches rules inside @media and @supports, so a redefinition inside a
        // media block is caught too.
        for (var rule : styleRules(parse(css), new ArrayList<>())) {
            // One root selector in a list makes the whole rule a root rule: ":root, .card { --x: 1
            // }" is refused if --x is a theme variable.
            boolean root = rule.getAllSelectors().stream().anyMatch(selector -> {
                var text = selector.getAsCSSString(CSS_SETTINGS, 0).trim();
                return ROOTS.contains(text) || ThemeStyleContext.RootState.fromSelector(text) != null;
            });
            if (!root) {
                continue;
            }
            for (var declaration : rule.getAllDeclarations()) {
                if (themeVariables.contains(declaration.getProperty())) {
                    throw invalid("页面 CSS 不能在根选择器上重新定义主题变量 " + declaration.getProperty()
                            + "，这会遮蔽主题按亮暗模式设置的值；请使用自己的变量名");
                }
            }
        }
    }

    /**
     * Scopes the CSS to the page container: every selector is placed under {@code #rootId}; a
     * bare html, body or :root becomes the container itself, and an explicit root condition such
     * as {@code html.dark} stays in front of it ({@code html.dark .x} becomes
     * {@code html.dark #rootId .x}).
     */
    public String renderCss(String css, String rootId) {
        // renderCss does not run the validation rules; parse() still rejects text it cannot read
        // with a 400.
        if (css == null || css.isBlank()) {
            return "";
        }
        var stylesheet = parse(css);
        var container = new CSSSelectorSimpleMember("#" + rootId);
        for (var rule : styleRules(stylesheet, new ArrayList<>())) {
            var scoped = new ArrayList<CSSSelector>();
            for (var selector : rule.getAllSelectors()) {
                scoped.add(scope(selector, container));
            }
            // Selectors are swapped on the parsed tree in place, so @media and @supports wrappers
            // and declarations survive unchanged in the output.
            rule.removeAllSelectors();
            scoped.forEach(rule::addSelector);
        }
        return new CSSWriter(CSS_SETTINGS).setWriteHeaderText(false).getCSSAsString(stylesheet);
    }

    /**
     * Linked maps keep key order when serialized; tag and attribute names are sorted through
     * TreeSet, with the aria-* and data-* wildcards appended after the sorted names.
     */
    public Map<String, Object> capabilities() {
        var limits = new LinkedHashMap<String, Object>();
        limits.put("html", MAX_HTML);
        limits.put("css", MAX_CSS);
        limits.put("js", MAX_JS);
        limits.put("title", MAX_TITLE);
        limits.put("description", MAX_DESCRIPTION);
        var attributes = new ArrayList<>(new TreeSet<>(ATTRIBUTES));
        attributes.add("aria-*");
        attributes.add("data-*");
        var result = new LinkedHashMap<String, Object>();
        result.put("maxCharacters", limits);
        result.put("htmlTags", List.copyOf(new TreeSet<>(TAGS)));
        result.put("htmlAttributes", List.copyOf(attributes));
        // These sentences describe checks made elsewhere in this class and enforce nothing
        // themselves, so a changed check needs a matching change here.
        result.put("rules", List.of(
                "HTML is a body fragment: no doctype, html, head or body wrapper.",
                "HTML must not contain script, iframe, svg, form, input, textarea, select, option, label, style or other tags outside htmlTags; buttons and details/summary are supported.",
                "No contenteditable, style or on* event attributes; links and media use http(s), mailto, tel, relative or fragment URLs, never javascript: URLs.",
                "CSS holds ordinary rules, custom properties, @media and @supports only: no @import, @namespace, @font-face, @keyframes, @layer or other at-rules, no nested selectors, no expression(), no backslash escapes and no HTML tags.",
                "Use min-width/max-width media queries instead of range comparisons, and wrap arithmetic inside clamp(), min() and max() in calc().",
                "Page CSS is scoped to the page container: bare html, body and :root become the container, explicit root conditions such as html.dark keep their condition.",
                "On themes with explicit light/dark root states, do not use prefers-color-scheme and do not redefine theme variables on root selectors.",
                "Page JavaScript is a separate js field of at most 100000 characters; it runs in a sandbox in previews and directly on the published page."));
        result.put("workflow", List.of(
                "Call get_theme_context to learn the layout, content slot and theme variables.",
                "Create the page with create_page, or read an existing one with get_page to get its version and baseHash.",
                "Save content with update_page for new or fully rewritten pages, or patch_page with the current baseHash for focused edits.",
                "Check the draft with preview_page before publishing.",
                "Publish with publish_page using the current version and draft revision."));
        return result;
    }

    /**
     * Jsoup wraps the fragment in a document; the body itself is filtered out, leaving authored
     * elements in document order.
     */
    private static List<Element> elements(String html) {
        var body = Jsoup.parseBodyFragment(html).body();
        return body.getAllElements().stream().filter(element -> element != body).toList();
    }

    /**
     * normalName is lowercase, and FORBIDDEN_TAGS is tested first so those names get the specific
     * message rather than the generic one.
     */
    private static String problem(Element element) {
        var tag = element.normalName();
        if (FORBIDDEN_TAGS.contains(tag)) {
            return forbiddenTag(tag);
        }
        if (!TAGS.contains(tag)) {
            return "HTML 不支持 <" + tag + "> 标签；可用标签见页面开发规范";
        }
        return null;
    }

    private static String problem(Attribute attribute) {
        var name = attribute.getKey().toLowerCase(Locale.ROOT);
        // Any name starting with on is refused before the allowlist, so no later rule can admit an
        // event handler; data-onclick starts with data and passes.
        if (name.startsWith("on")) {
            return "HTML 不能包含事件属性 " + name + "，交互请写在 js 字段中用 addEventListener 绑定";
        }
        if (name.equals("contenteditable")) {
            return "HTML 不支持 contenteditable，生成的页面不提供自由文本输入";
        }
        // For example data-id and aria-label pass, while data- alone fails because the pattern
        // needs at least one character after the dash.
        if (!ATTRIBUTES.contains(name) && !name.matches("(?:aria|data)-[a-z0-9_.:-]+")) {
            return "HTML 不支持属性 " + name + "；样式请写在 CSS 中";
        }
        if (URL_ATTRIBUTES.contains(name) && !safeUrls(name, attribute.getValue())) {
            return "HTML 属性 " + name + " 只能使用 http(s)、mailto、tel、站内相对或 # 链接，不能使用 javascript: 等脚本 URL";
        }
        return null;
    }

    private static boolean safeUrls(String name, String value) {
        if (!name.equals("srcset")) {
            return safeUrl(value);
        }
        // Each comma-separated candidate's first whitespace-separated token is its URL: "a.jpg 1x,
        // b.jpg 2x" checks a.jpg and b.jpg; empty candidates are skipped.
        for (var candidate : value.split(",")) {
            var url = candidate.strip().split("\\s+", 2)[0];
            if (!url.isEmpty() && !safeUrl(url)) {
                return false;
            }
        }
        return true;
    }

    private static boolean safeUrl(String value) {
        // Browsers ignore control characters and spaces inside a scheme, so they are removed
        // before it is read.
        var compact = value.replaceAll("[\\x00-\\x20\\x7f]", "").toLowerCase(Locale.ROOT);
        // No colon at all means a relative URL such as "img/a.png", which is allowed.
        var colon = compact.indexOf(':');
        if (colon < 0) {
            return true;
        }
        // end is the length of the text before the first /, ? or #; a colon past it belongs to a
        // path, query or fragment, so "/a:b" (end 0, colon 2) counts as relative.
        var end = compact.replaceAll("[/?#].*", "").length();
        if (colon > end) {
            return true;
        }
        var scheme = compact.substring(0, colon);
        return Set.of("http", "https", "mailto", "tel").contains(scheme);
    }

    private static String forbiddenTag(String tag) {
        return "HTML 不能包含 <" + tag + "> 标签：不支持脚本、iframe、SVG、表单与输入控件、样式标签或文档元数据；"
                + "交互请用 button 或 details/summary，样式写在 CSS 中";
    }

    /**
     * The exception handler does nothing, so problems surface only through the collected errors or
     * a null result, both turned into 400s below.
     */
    private static CascadingStyleSheet parse(String css) {
        var errors = new CollectingCSSParseErrorHandler();
        var stylesheet = CSSReader.readFromStringReader(css,
                new CSSReaderSettings().setCustomErrorHandler(errors)
                        .setCustomExceptionHandler(error -> { }));
        if (errors.hasParseErrors()) {
            var first = errors.getAllParseErrors().getFirstOrNull();
            // The position and the text found; the list of expected tokens is left out.
            var message = first == null ? null : first.getErrorMessage().split("\\. Was expecting", 2)[0];
            throw invalid("CSS 语法不受支持" + (message == null ? "" : "：" + clip(message, 200))
                    + "；不支持嵌套选择器，clamp()/min()/max() 中的运算请用 calc() 包裹");
        }
        if (stylesheet == null) {
            throw invalid("CSS 无法解析，请检查括号与分号是否完整");
        }
        return stylesheet;
    }

    private static void checkRules(AbstractHasTopLevelRules parent) {
        for (var rule : parent.getAllRules()) {
            if (rule instanceof CSSStyleRule style) {
                for (var declaration : style.getAllDeclarations()) {
                    for (var member : declaration.getExpression().getAllMembers()) {
                        if (member instanceof CSSExpressionMemberTermURI uri
                                && !safeUrl(uri.getURIString())) {
                            throw invalid("CSS url() 只能引用 http(s) 或站内资源");
                        }
                    }
                }
            } else if (rule instanceof CSSMediaRule || rule instanceof CSSSupportsRule) {
                checkRules((AbstractHasTopLevelRules) rule);
            } else {
                throw invalid("CSS 只支持普通规则、变量、@media 和 @supports，不支持 "
                        + clip(rule.getAsCSSString(CSS_SETTINGS, 0), 60));
            }
        }
    }

    /**
     * Collects style rules in source order into the caller's list, descending into every rule type
     * that holds rules; callers pass a new list each time.
     */
    private static List<CSSStyleRule> styleRules(AbstractHasTopLevelRules parent, List<CSSStyleRule> result) {
        for (var rule : parent.getAllRules()) {
            if (rule instanceof CSSStyleRule style) {
                result.add(style);
            } else if (rule instanceof AbstractHasTopLevelRules nested) {
                styleRules(nested, result);
            }
        }
        return result;
    }

    private static CSSSelector scope(CSSSelector selector, ICSSSelectorMember container) {
        var members = selector.getAllMembers();
        // compound stops at the first combinator, so it counts the members of the leading compound
        // selector.
        int compound = 0;
        while (compound < members.size() && !(members.get(compound) instanceof ECSSSelectorCombinator)) {
            compound++;
        }
        var first = new StringBuilder();
        for (int index = 0; index < compound; index++) {
            first.append(members.get(index).getAsCSSString(CSS_SETTINGS, 0));
        }
        var scoped = new CSSSelector();
        // A selector that is nothing but html, body or :root becomes the container alone: "body"
        // turns into "#rootId".
        if (compound == members.size() && ROOTS.contains(first.toString())) {
            return scoped.addMember(container);
        }
        // A root condition must end the selector or be followed by a descendant space; "html.dark
        // > .x" fails that test and falls through, so the container is placed in front of
        // html.dark instead.
        boolean rootCondition = ThemeStyleContext.RootState.fromSelector(first.toString()) != null
                && (compound == members.size() || members.get(compound) == ECSSSelectorCombinator.BLANK);
        if (rootCondition) {
            for (int index = 0; index < compound; index++) {
                scoped.addMember(members.get(index));
            }
            scoped.addMember(ECSSSelectorCombinator.BLANK).addMember(container);
            for (int index = compound; index < members.size(); index++) {
                scoped.addMember(members.get(index));
            }
            return scoped;
        }
        // Everything else gains the container as an ancestor: ".card > p" becomes "#rootId .card >
        // p".
        scoped.addMember(container).addMember(ECSSSelectorCombinator.BLANK);
        members.forEach(scoped::addMember);
        return scoped;
    }

    private static String clip(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max) + "…";
    }

    private static ResponseStatusException invalid(String reason) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, reason);
    }
}
