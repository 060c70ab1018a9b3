/*
 * Exercises ContentPolicy on its own, with no server. HTML is checked against an allowlist or
 * sanitised. CSS is checked and then rewritten so every selector falls inside a container id. A
 * theme's colour mode limits what page CSS may set, and PageDocument fields are bounded. Every
 * refusal is expected as a ResponseStatusException, so bad content surfaces as an HTTP error.
 */
package run.halo.aipagebuilder.content;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.web.server.ResponseStatusException;

import run.halo.aipagebuilder.model.PageDocument;
import run.halo.aipagebuilder.theme.ThemeStyleContext;

class ContentPolicyTest {
    private final ContentPolicy policy = new ContentPolicy();

    @Test
    void htmlIsAnAllowlistedBodyFragment() {
        // Accepted whole: class, data-* and aria-* attributes, a relative link with a fragment, an
        // absolute https image, details/summary and a typed button.
        assertThatCode(() -> policy.validateHtml("<main><h1 class=\"t\" data-x=\"1\" aria-label=\"a\">Hi</h1>"
                + "<a href=\"/about#team\">a</a><img src=\"https://cdn.test/a.png\" alt=\"\"><details><summary>s"
                + "</summary><button type=\"button\">b</button></details></main>")).doesNotThrowAnyException();
        // Each entry breaks one rule: a doctype, a script element, a contenteditable attribute, an
        // event handler attribute, a script scheme broken up by a space and a tab inside href, an
        // inline style attribute, and an unknown custom element.
        for (var html : List.of("<!doctype html><p>x</p>", "<script>go()</script>", "<p contenteditable>x</p>",
                "<img src=\"x\" onerror=\"go()\">", "<a href=\" java\tscript:go()\">x</a>", "<p style=\"color:red\">x</p>",
                "<my-widget>x</my-widget>")) {
            assertThatThrownBy(() -> policy.validateHtml(html)).as(html).isInstanceOf(ResponseStatusException.class);
        }
        // Sanitising strips instead of refusing: the onclick attribute and the whole iframe are
        // dropped, while the allowed class attribute stays.
        assertThat(policy.sanitizeHtml("<p onclick=\"go()\" class=\"a\">x</p><iframe></iframe>"))
                .isEqualTo("<p class=\"a\">x</p>");
    }

    @Test
    void cssHoldsRulesVariablesMediaAndSupportsOnly() {
        assertThatCode(() -> policy.validateCss(":root{--c:#123} .a{color:var(--c);width:clamp(1rem,calc(1rem + 2vw),3rem)}"
                + " @media (max-width:600px){.a{color:red}} @supports (display:grid){.b{display:grid}}"))
                .doesNotThrowAnyException();
        // Refused: @import, @layer, a rule nested inside a declaration block, range syntax in
        // @media, a backslash escape in content, a url() holding a data: address, and a block that
        // is never closed.
        for (var css : List.of("@import url(a.css);", "@layer x{.a{color:red}}", ".a{color:red;.b{color:blue}}",
                "@media (width < 600px){.a{color:red}}", ".a::before{content:'\\201C'}",
                ".a{background:url('data:text/css,x')}", ".a{color:red")) {
            assertThatThrownBy(() -> policy.validateCss(css)).as(css).isInstanceOf(ResponseStatusException.class);
        }
    }

    @Test
    void cssIsScopedToThePageContainer() {
        // Traced: html, body and :root standing alone each become #root. html.dark and
        // :root[data-theme='dark'] stay in front, with #root inserted after them. Other selectors,
        // body .e included, get #root prefixed. Rules inside @media are scoped the same way, and
        // whitespace between rules is dropped.
        assertThat(policy.renderCss("html,body,:root{margin:0} html.dark .a,:root[data-theme='dark'] .b{color:red}"
                + " .c>.d,body .e{color:blue} @media (max-width:600px){.a{color:green}}", "root"))
                .isEqualTo("#root,#root,#root{margin:0}html.dark #root .a,:root[data-theme='dark'] #root .b{color:red}"
                        + "#root .c>.d,#root body .e{color:blue}@media (max-width:600px){#root .a{color:green}}");
    }

    @Test
    void explicitThemeColorModesAreNotOverridden() {
        var explicit = new ThemeStyleContext("t", "T", "SUPPORTED", List.of(), List.of(),
                ":root{--color-text:#111}", new ThemeStyleContext.ColorMode("explicit", List.of(), List.of()));
        // Under the explicit colour mode, dark styles from a prefers-color-scheme query, or from
        // an html.dark rule setting a theme variable, are refused. New variables, and theme
        // variables set on a page class, still pass. The standalone context has no such limit.
        assertThatThrownBy(() -> policy.validateThemeColorMode("@media (prefers-color-scheme:dark){.a{color:#fff}}",
                explicit)).isInstanceOf(ResponseStatusException.class);
        assertThatThrownBy(() -> policy.validateThemeColorMode("html.dark{--color-text:#eee}", explicit))
                .isInstanceOf(ResponseStatusException.class);
        assertThatCode(() -> policy.validateThemeColorMode(":root{--mine:1} .a{--color-text:red}", explicit))
                .doesNotThrowAnyException();
        assertThatCode(() -> policy.validateThemeColorMode("@media (prefers-color-scheme:dark){.a{color:#fff}}",
                ThemeStyleContext.standalone())).doesNotThrowAnyException();
    }

    @Test
    void documentsHaveAKnownFormatAndBoundedFields() {
        // Schema version 1 with mode code and empty html and css is accepted.
        assertThatCode(() -> policy.validate(new PageDocument(1, "code", null, null, "", ""))).doesNotThrowAnyException();
        // Refused in turn: schema version 3, mode draft, a seventh argument holding script text,
        // and html of 200,001 characters.
        for (var document : List.of(new PageDocument(3, "code", null, null, "", ""),
                new PageDocument(2, "draft", null, null, "", ""),
                new PageDocument(1, "code", null, null, "", "", "go()"),
                new PageDocument(2, "code", null, null, "x".repeat(200_001), ""))) {
            assertThatThrownBy(() -> policy.validate(document)).isInstanceOf(ResponseStatusException.class);
        }
    }
}
