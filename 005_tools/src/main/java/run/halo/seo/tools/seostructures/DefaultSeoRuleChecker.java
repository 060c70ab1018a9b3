/*
 * Runs a fixed set of SEO and accessibility checks against one fetched HTML page and reports a
 * pass or fail for every check item. check puts the parsed document, request URI, HTTP status code
 * and content type into an Easy Rules Facts object. It then builds a fresh rule set whose actions
 * append NegativeItem records to a list local to that call, fires the shared engine, and turns the
 * list into one CheckedTask per CheckItemEnum constant. A condition that needs data in its action
 * stores it as an extra fact under a key used by no other rule, so no rule depends on another's
 * outcome. checkHeadingsOrder and notModernImageFormats are helpers for the heading-order and
 * image-format rules.
 */
package run.halo.seo.tools.seostructures;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rule;
import org.jeasy.rules.api.Rules;
import org.jeasy.rules.api.RulesEngine;
import org.jeasy.rules.core.DefaultRulesEngine;
import org.jeasy.rules.core.RuleBuilder;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.springframework.beans.BeanUtils;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Registered as a Spring component; the engine and the extension set are the only instance state,
 * and each check call builds its own Facts, rules and result list.
 */
@Component
public class DefaultSeoRuleChecker implements SeoRuleChecker {

    /**
     * Created with default parameters, so no skip options are set and each fire evaluates every
     * registered rule's condition.
     */
    private final RulesEngine rulesEngine = new DefaultRulesEngine();

    /**
     * Extensions treated as not modern; they are lowercase because notModernImageFormats
     * lowercases the extension before the lookup, so "PNG" and "png" both match while "webp" or
     * "avif" pass.
     */
    final Set<String> imageFormatsRule =
        Set.of("jpeg", "jpg", "png", "bmp", "gif", "raw", "heic", "heif");

    /**
     * Fact names under which check stores its four inputs; rules read them back through these same
     * constants, and the intermediate facts that rules add under string literals must not reuse
     * them.
     */
    public final static String DOCUMENT_FACT = "document";
    public final static String URI_FACT = "uri";
    public final static String STATUS_CODE_FACT = "statusCode";
    public final static String CONTENT_TYPE_FACT = "contentType";

    @Override
    public List<CheckedTask> check(CheckContext context) {
        Facts facts = new Facts();
        facts.put(DOCUMENT_FACT, context.getDocument());
        facts.put(URI_FACT, context.getUri());
        // Only the numeric status is stored, so the status rule compares plain ints, e.g. 404
        // fails and 204 passes.
        facts.put(STATUS_CODE_FACT, context.getHttpStatus().value());
        facts.put(CONTENT_TYPE_FACT, context.getContentType());

        // for collecting result. it could be changed in rule processing
        List<NegativeItem> negativeHtmlFragments = new ArrayList<>();

        // Rules are rebuilt on every call because each action closes over this call's list; since
        // no rule reads a fact written by another rule, the order in which the engine evaluates
        // them does not change the results.
        var rules = new Rules(createRules(negativeHtmlFragments));

        // Each rule whose condition returns true runs its actions, which append at most one
        // NegativeItem per check item to the list.
        rulesEngine.fire(rules, facts);

        // toMap throws on a duplicate key; this holds only because each CheckItemEnum constant is
        // added by a single action and each rule fires at most once per call, so a new rule
        // reusing an existing constant would break here.
        Map<CheckItemEnum, List<String>> negativeItemMap = negativeHtmlFragments.stream()
            .collect(Collectors.toMap(NegativeItem::checkItem, NegativeItem::fragments));

        var checkedTasks = new ArrayList<CheckedTask>();
        // Iterating the enum rather than the map yields a CheckedTask for every item in
        // declaration order, and items whose rules did not fire are reported positive.
        for (CheckItemEnum item : CheckItemEnum.values()) {
            var checkTask = new CheckedTask();
            // Copies the item's static descriptor values by matching property names; fragments and
            // positive are set afterwards so they reflect this run.
            BeanUtils.copyProperties(item.getTaskDescriptor(), checkTask);
            var negativeReason = negativeItemMap.get(item);
            // A negative item may carry an empty fragment list, e.g. a missing title, so the
            // outcome is decided by the entry's presence, not by how many fragments it has.
            if (negativeReason != null) {
                checkTask.setFragments(negativeReason);
                checkTask.setPositive(false);
            } else {
                checkTask.setPositive(true);
            }
            checkedTasks.add(checkTask);
        }
        return checkedTasks;
    }

    /**
     * One failed check item with the HTML snippets, ids or messages that explain it; the list is
     * empty when the failure has no specific element.
     */
    record NegativeItem(CheckItemEnum checkItem, List<String> fragments) {
    }

    /**
     * Builds the rules for one call; every action appends to the given list, which check reads
     * only after the engine has fired.
     */
    private Set<Rule> createRules(List<NegativeItem> negativeHtmlFragments) {
        Set<Rule> rules = new HashSet<>();

        // checkItem: imgHasAltAttribute
        rules.add(new RuleBuilder()
            .name("imgHasAltAttribute")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Only images with no alt attribute at all match; alt="" counts as present and
                // passes.
                var imgs = document.select("img:not([alt])");
                if (imgs.isEmpty()) {
                    return false;
                }
                // The matched elements are stored as a fact so the action can report them without
                // running the selector again.
                facts.put("imgElementsNotHasAlt", imgs);
                return true;
            })
            .then(facts -> {
                Elements elements = facts.get("imgElementsNotHasAlt");
                // Each element is serialized to its outer HTML to serve as a report fragment.
                var fragments = elements.stream().map(Node::toString).toList();
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.IMG_HAS_ALT_ATTRIBUTE, fragments));
            })
            .build());

        // check item: aElementsNotHasTextAndAriaLabel
        rules.add(new RuleBuilder()
            .name("aElementsNotHasTextAndAriaLabel")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // An anchor is flagged only when it lacks aria-label and hasText finds no text in
                // it or its descendants, so a link wrapping only an image is reported.
                var as = document.select("a:not([aria-label])");
                var notHasTexts = as.stream().filter(e -> !e.hasText()).toList();
                if (!notHasTexts.isEmpty()) {
                    facts.put("aElementsNotHasTextAndAriaLabel", new Elements(notHasTexts));
                    return true;
                }
                return false;
            })
            .then(facts -> {
                Elements elements = facts.get("aElementsNotHasTextAndAriaLabel");
                var fragments = elements.stream().map(Node::toString).toList();
                negativeHtmlFragments
                    .add(new NegativeItem(CheckItemEnum.A_ELEMENTS_NOT_HAS_TEXT_AND_ARIALABEL,
                        fragments));
            })
            .build());

        // checkItem: useModernImageFormats
        rules.add(new RuleBuilder()
            .name("useModernImageFormats")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Every img is passed through notModernImageFormats; images with blank, unparsable
                // or unlisted sources produce nothing and never fail this check.
                var imgs = document.select("img");

                var matched = imgs.stream()
                    .flatMap(img -> notModernImageFormats(img).stream())
                    .toList();
                if (matched.isEmpty()) {
                    return false;
                }
                facts.put("notModernImageFormats", matched);
                return true;
            })
            .then(facts -> {
                List<ImgFormat> data = facts.get("notModernImageFormats");
                var fragments = data.stream()
                    .map(ImgFormat::img)
                    .map(Node::toString)
                    .toList();
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.USE_MODERN_IMAGE_FORMATS, fragments)
                );
            })
            .then(facts -> {
                // This second action runs after the first on the same fact and reports only GIF
                // sources as a separate item: sources a.gif and b.png give a
                // USE_MODERN_IMAGE_FORMATS entry for both and a REPLACE_LARGE_GIF_WITH_VIDEO entry
                // for a.gif alone. File size is not examined.
                var fragments = facts.<List<ImgFormat>>get("notModernImageFormats");
                var gifElements = fragments.stream()
                    .filter(i -> "gif".equalsIgnoreCase(i.fileExtension()))
                    .map(ImgFormat::img)
                    .map(Node::toString)
                    .toList();
                if (!gifElements.isEmpty()) {
                    negativeHtmlFragments.add(new NegativeItem(
                        CheckItemEnum.REPLACE_LARGE_GIF_WITH_VIDEO, gifElements
                    ));
                }
            })
            .build());

        // check item : imageElementsNotHasExplicitWidthAndHeight
        rules.add(new RuleBuilder()
            .name("imageElementsNotHasExplicitWidthAndHeight")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Both :not filters must hold, so only images missing both width and height are
                // flagged; an image with just one of them passes.
                var imgs = document.select("img:not([width]):not([height])");
                if (imgs.isEmpty()) {
                    return false;
                }
                facts.put("imgElementsNotHasExplicitWidthAndHeight", imgs);
                return true;
            })
            .then(facts -> {
                Elements elements = facts.get("imgElementsNotHasExplicitWidthAndHeight");
                var fragments = elements.stream().map(Node::toString).toList();
                negativeHtmlFragments.add(new NegativeItem(
                    CheckItemEnum.IMAGE_ELEMENTS_NOT_HAS_EXPLICIT_WIDTH_AND_HEIGHT, fragments
                ));
            })
            .build());

        // check item: metaViewportNotUsedWidthOrInitialScale
        rules.add(new RuleBuilder()
            .name("metaViewportNotUsedWidthOrInitialScale")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // A page with no viewport meta directly under head fails outright.
                var meta = document.select("head > meta[name=viewport]");
                if (meta.isEmpty()) {
                    return true;
                }
                // The content is tested by substring, so "device-width" satisfies it, while
                // content holding only "user-scalable=yes" does not; the reported item carries no
                // fragments.
                var matched = meta.stream()
                    .filter(m -> m.hasAttr("content")
                        && (m.attr("content").contains("width")
                        || m.attr("content").contains("initial-scale")))
                    .toList();
                return matched.isEmpty();
            })
            .then(facts -> {
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.META_VIEWPORT_HAS_WIDTH_OR_INITIAL_SCALE,
                        List.of())
                );
            })
            .build());

        // checkItem: documentHasTitle
        rules.add(new RuleBuilder()
            .name("documentHasTitle")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Only a title directly under head counts; a title placed elsewhere is treated as
                // missing.
                return document.select("head > title").isEmpty();
            })
            .then(facts -> {
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.DOCUMENT_HAS_TITLE, List.of())
                );
            })
            .build());

        // checkItem: documentTitleLengthNotGood
        rules.add(new RuleBuilder()
            .name("documentTitleLengthNotGood")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // text() joins the texts of all matched titles with spaces, so with several titles
                // the length below covers all of them.
                var title = document.select("head > title").text();
                if (title.isEmpty()) {
                    // skip if missing title
                    return false;
                }

                // Lengths from 20 to 60 inclusive pass, counted in Java chars; e.g. a 12-char
                // title fails and a 45-char title passes.
                if ((title.length() >= 20) && (title.length() <= 60)) {
                    return false;
                }
                // Only failing titles are stored, for the action to build its message.
                facts.put("documentTitle", title);
                return true;
            })
            .then(facts -> {
                String title = facts.get("documentTitle");
                // The fragment is a Chinese message stating the current title and its character
                // count.
                negativeHtmlFragments.add(new NegativeItem(
                    CheckItemEnum.DOCUMENT_TITLE_LENGTH_IS_GOOD,
                    List.of("目前标题为：" + title + "，具有 " + title.length() + " 个字符")
                ));
            })
            .build());

        // checkItem: documentHasMetaDescription
        rules.add(new RuleBuilder()
            .name("documentHasMetaDescription")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                return document.select("head > meta[name=description]").isEmpty();
            })
            .then(facts -> {
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.DOCUMENT_HAS_META_DESCRIPTION, List.of())
                );
            })
            .build());

        // checkItem: documentMetaDescriptionLengthNotGood
        rules.add(new RuleBuilder()
            .name("documentMetaDescriptionLengthNotGood")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // attr on Elements gives the content of the first matched description that has
                // one; a missing tag or empty content yields an empty string, which is left to the
                // description-presence rule.
                var metaDescription = document.select("head > meta[name=description]").attr(
                    "content");

                if (metaDescription.isEmpty()) {
                    return false;
                }

                // Lengths from 150 to 220 inclusive pass; e.g. 100 fails, 180 passes and 221
                // fails. The reported message states the description and its length.
                if ((metaDescription.length() >= 150) && (metaDescription.length() <= 220)) {
                    return false;
                }

                facts.put("metaDescription", metaDescription);
                return true;
            })
            .then(facts -> {
                String metaDescription = facts.get("metaDescription");
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.META_DESCRIPTION_LENGTH_IS_GOOD,
                        List.of(
                            "目前 meta description 为：" + metaDescription
                                + "，具有 " + metaDescription.length() + " 个字符"))
                );
            })
            .build());

        // checkItem: pageHasSuccessfulHttpStatus
        rules.add(new RuleBuilder()
            .name("pageHasSuccessfulHttpStatus")
            .when(facts -> {
                int statusCode = facts.get(STATUS_CODE_FACT);
                // Anything outside 200 to 299 fails, e.g. a 301 redirect or a 404.
                return statusCode < 200 || statusCode >= 300;
            })
            .then(facts -> {
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.PAGE_HAS_SUCCESSFUL_HTTP_STATUS, List.of())
                );
            })
            .build());

        // checkItem: pageIsNotBlockedFromIndexing
        rules.add(new RuleBuilder()
            .name("pageIsNotBlockedFromIndexing")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Matches robots meta tags whose content contains noindex anywhere, e.g. "noindex,
                // follow"; unlike most rules, the fragments are serialized here in the condition.
                var elements = document.select("head > meta[name=robots][content*=noindex]");
                if (elements.isEmpty()) {
                    return false;
                }
                var fragments = elements.stream().map(Node::toString).toList();
                facts.put("noIndexFragments", fragments);
                return true;
            })
            .then(facts -> {
                List<String> fragments = facts.get("noIndexFragments");
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.PAGE_IS_NOT_BLOCKED_FROM_INDEXING, fragments)
                );
            })
            .build());

        // checkItem: documentHasValidHreflang
        rules.add(new RuleBuilder()
            .name("documentHasValidHreflang")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Only alternate links that carry an hreflang attribute are examined, so a page
                // with none passes.
                var elements = document.select("head > link[rel=alternate][hreflang]");
                if (elements.isEmpty()) {
                    return false;
                }

                var inValidHrefLang = elements.stream()
                    .filter(element -> {
                        String hreflang = element.attr("hreflang");
                        // A value passes if it is x-default or a 2 to 3 letter code followed by
                        // any number of hyphenated 2 to 8 char alphanumeric subtags: "en",
                        // "zh-Hans-CN" and "x-default" pass, while "english", "en_US" and blank
                        // values fail.
                        return StringUtils.isBlank(hreflang)
                            || !hreflang.matches("^(x-default|[a-zA-Z]{2,3}(-[a-zA-Z0-9]{2,8})*)$");
                    })
                    .map(Node::toString)
                    .toList();
                if (inValidHrefLang.isEmpty()) {
                    return false;
                }
                facts.put("inValidHrefLangFragments", inValidHrefLang);
                return true;
            })
            .then(facts -> {
                List<String> fragments = facts.get("inValidHrefLangFragments");
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.DOCUMENT_HAS_VALID_HREFLANG, fragments)
                );
            })
            .build());

        // checkItem: doesNotUseHttps
        rules.add(new RuleBuilder()
            .name("doesNotUseHttps")
            .when(facts -> {
                URI uri = facts.get(URI_FACT);
                // The comparison is exact and case-sensitive, and a URI without a scheme fails too
                // because getScheme then returns null; check expects the uri fact to be non-null
                // here.
                return !"https".equals(uri.getScheme());
            })
            .then(facts -> {
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.DOES_NOT_USE_HTTPS, List.of())
                );
            })
            .build());

        // checkItem: documentHasDoctype
        rules.add(new RuleBuilder()
            .name("documentHasDoctype")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Fails when the parsed document has no DOCTYPE node.
                return document.documentType() == null;
            })
            .then(facts -> {
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.DOCUMENT_HAS_DOCTYPE, List.of())
                );
            })
            .build());

        // checkItem: documentCharset
        rules.add(new RuleBuilder()
            .name("documentCharset")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                Element head = document.head();
                Element firstChild = head.children().first();
                Element metaCharset = head.selectFirst("meta[charset]");
                // A head with no meta charset anywhere fails.
                if (metaCharset == null) {
                    return true;
                }

                // The charset tag must be the very first child element of head, compared by
                // identity; selectFirst searches all descendants, so a tag placed later or nested
                // fails.
                if (metaCharset != firstChild) {
                    return true;
                }

                String declaredCharset = metaCharset.attr("charset");
                if (StringUtils.isBlank(declaredCharset)) {
                    return true;
                }

                // The content type fact is read only once a valid first-position charset is found,
                // and must be present at that point.
                MediaType contentType = facts.get(CONTENT_TYPE_FACT);
                Charset httpCharset = contentType.getCharset();
                if (httpCharset == null) {
                    // no charset in the HTTP content type, nothing to compare against
                    return false;
                }

                // Charset.name() is the canonical name, so a header charset UTF-8 with declared
                // "utf-8" passes, but a declared alias such as "utf8" fails.
                return !httpCharset.name().equalsIgnoreCase(declaredCharset);
            })
            .then(facts -> {
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.DOCUMENT_CHARSET, List.of())
                );
            })
            .build());

        // checkItem: documentHasUserUnScalable
        rules.add(new RuleBuilder()
            .name("documentHasUserUnScalable")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Only the first viewport meta under head is examined; a page without one passes
                // this check.
                Element metaViewport = document.selectFirst("head > meta[name=viewport]");
                if (metaViewport == null) {
                    return false;
                }
                String content = metaViewport.attr("content");
                // An exact substring test, so spacing variants such as "user-scalable = no" are
                // not caught by it.
                if (content.contains("user-scalable=no")) {
                    return true;
                }
                if (!content.contains("maximum-scale")) {
                    return false;
                }

                // The value runs from just after "maximum-scale=" to the next comma or the end;
                // for "width=device-width, maximum-scale=1.0, user-scalable=yes" it is "1.0".
                String maxScaleValue =
                    content.substring(content.indexOf("maximum-scale=") + "maximum-scale=".length());
                if (maxScaleValue.contains(",")) {
                    maxScaleValue =
                        maxScaleValue.substring(0, maxScaleValue.indexOf(","));
                }

                try {
                    // Values below 5.0 fail, e.g. 1.0 or 3; 5 or more passes, and a value that
                    // does not parse as a double, such as "1.0;", also passes.
                    double maxScaleValueDouble = Double.parseDouble(maxScaleValue);
                    if (maxScaleValueDouble < 5.0) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
                return false;
            })
            .then(facts -> {
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.DOCUMENT_HAS_USER_UN_SCALABLE, List.of())
                );
            })
            .build());

        // checkItem: activeElementMustBeUnique
        rules.add(new RuleBuilder()
            .name("activeElementMustBeUnique")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Every element with an id attribute is collected, and blank ids are dropped
                // before the duplicate search.
                var elements = document.select("[id]");
                List<String> allIds = elements.stream()
                    .map(e -> e.attr("id"))
                    .filter(StringUtils::isNotBlank)
                    .toList();

                HashSet<String> seenIds = new HashSet<>();
                // seenIds.add returns false for a repeat, and distinct lists each repeated id
                // once: ids a, b, a, a give [a]. The fragments for this item are id values, not
                // HTML.
                List<String> duplicateIds = allIds.stream()
                    .filter(id -> !seenIds.add(id))
                    .distinct()
                    .toList();
                if (duplicateIds.isEmpty()) {
                    return false;
                }
                facts.put("duplicateIds", duplicateIds);
                return true;
            })
            .then(facts -> {
                List<String> duplicateIds = facts.get("duplicateIds");
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.ACTIVE_ELEMENT_MUST_BE_UNIQUE, duplicateIds)
                );
            })
            .build());

        // checkItem: htmlElementMustHaveLangAttribute
        rules.add(new RuleBuilder()
            .name("htmlElementMustHaveLangAttribute")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Fails when the html element lacks a lang attribute; an empty lang value still
                // counts as present.
                return !document.select("html:not([lang])").isEmpty();
            })
            .then(facts -> {
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.HTML_ELEMENT_MUST_HAVE_LANG_ATTRIBUTE,
                        List.of())
                );
            })
            .build());

        // checkItem: headingElementsShouldDescendInOrder
        rules.add(new RuleBuilder()
            .name("headingElementsShouldDescendInOrder")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Heading order is checked only inside body, via the recursive walk in
                // checkHeadingsOrder.
                Element body = document.body();
                var invalidHeadings = new ArrayList<Element>();
                checkHeadingsOrder(body, invalidHeadings);
                if (invalidHeadings.isEmpty()) {
                    return false;
                }
                facts.put("invalidHeadings", invalidHeadings);
                return true;
            })
            .then(facts -> {
                List<Element> invalidHeadings = facts.get("invalidHeadings");
                var fragments = invalidHeadings.stream().map(Node::toString).toList();
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.HEADING_ELEMENTS_SHOULD_DESCEND_IN_ORDER,
                        fragments)
                );
            })
            .build());

        // checkItem: documentHasCanonical
        rules.add(new RuleBuilder()
            .name("documentHasCanonical")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // A canonical link with no href attribute counts as missing.
                var elements = document.select("head > link[rel=canonical][href]");
                return elements.isEmpty();
            })
            .then(facts -> {
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.DOCUMENT_HAS_CANONICAL, List.of())
                );
            })
            .build());

        // checkItem: documentHasSingleH1
        rules.add(new RuleBuilder()
            .name("documentHasSingleH1")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Counts h1 elements in the whole document; zero fails with no fragments, and two
                // or more fail listing every h1.
                var h1s = document.select("h1");
                if (h1s.size() == 1) {
                    return false;
                }
                facts.put("h1Elements", h1s);
                return true;
            })
            .then(facts -> {
                Elements h1s = facts.get("h1Elements");
                var fragments = h1s.stream().map(Node::toString).toList();
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.DOCUMENT_HAS_SINGLE_H1, fragments)
                );
            })
            .build());

        // checkItem: documentHasOpenGraphTitle
        rules.add(new RuleBuilder()
            .name("documentHasOpenGraphTitle")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                // Requires the content attribute to be present, though an empty value still
                // passes; the og:description rule below applies the same test.
                return document.select("head > meta[property=og:title][content]").isEmpty();
            })
            .then(facts -> {
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.DOCUMENT_HAS_OPEN_GRAPH_TITLE, List.of())
                );
            })
            .build());

        // checkItem: documentHasOpenGraphDescription
        rules.add(new RuleBuilder()
            .name("documentHasOpenGraphDescription")
            .when(facts -> {
                Document document = facts.get(DOCUMENT_FACT);
                return document.select("head > meta[property=og:description][content]").isEmpty();
            })
            .then(facts -> {
                negativeHtmlFragments.add(
                    new NegativeItem(CheckItemEnum.DOCUMENT_HAS_OPEN_GRAPH_DESCRIPTION, List.of())
                );
            })
            .build());

        return rules;
    }

    /**
     * Walks an element's children in order, comparing consecutive heading siblings only: a heading
     * may go up any number of levels or down by one, and one that skips a level, e.g. h2 followed
     * by h4, is added to invalidHeadings.
     */
    public static void checkHeadingsOrder(Element element, List<Element> invalidHeadings) {
        Elements children = element.children();
        // Zero means no heading has been seen since the start of the children or the last
        // non-heading sibling.
        int lastLevel = 0;
        for (Element child : children) {
            // matches needs the whole tag name to match, so only h1 to h6 qualify and the digit
            // after h is the level.
            if (child.tagName().matches("h[1-6]")) {
                int currentLevel = Integer.parseInt(child.tagName().substring(1));
                if (lastLevel == 0) {
                    lastLevel = currentLevel;
                } else if (currentLevel > lastLevel + 1) {
                    // A flagged heading leaves lastLevel unchanged, so later headings are compared
                    // with the last accepted one: h1, h3, h2 flags h3 and then accepts h2 as one
                    // level below h1.
                    invalidHeadings.add(child);
                } else {
                    lastLevel = currentLevel;
                }
            } else {
                // boundary
                lastLevel = 0;
                // Any non-heading sibling resets the sequence, so h1, p, h3 flags nothing;
                // headings themselves are not descended into, so content nested inside them is
                // never checked.
                checkHeadingsOrder(child, invalidHeadings);
            }
        }
    }

    /**
     * Returns the image and its extension only when the src path ends in an extension listed in
     * imageFormatsRule; every other case, parse failures included, yields empty so the image is
     * not reported.
     */
    Optional<ImgFormat> notModernImageFormats(Element imgElement) {
        var src = imgElement.attr("src");
        if (StringUtils.isBlank(src)) {
            return Optional.empty();
        }

        URI uri;
        try {
            // URI.create throws IllegalArgumentException on invalid syntax, such as an unencoded
            // space, and such sources are skipped.
            uri = URI.create(src);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        UriComponents uriComponents = UriComponentsBuilder.fromUri(uri).build();
        // Using only the path drops the query and fragment, so "/a/photo.PNG?w=100" yields "PNG".
        String path = uriComponents.getPath();
        if (StringUtils.isBlank(path)) {
            return Optional.empty();
        }

        // With no dot, lastIndexOf returns -1 and the whole path becomes the extension, e.g.
        // "/img/photo", which is not in the set and so passes.
        String fileExtension = path.substring(path.lastIndexOf(".") + 1);
        if (imageFormatsRule.contains(fileExtension.toLowerCase())) {
            // The extension keeps its original case, so "GIF" counts as non-modern here and is
            // matched by the case-insensitive "gif" filter in the gif action.
            return Optional.of(new ImgFormat(imgElement, fileExtension));
        }
        return Optional.empty();
    }

    /**
     * Pairs an image element with the extension exactly as written in its src path.
     */
    record ImgFormat(Element img, String fileExtension) {
    }
}
