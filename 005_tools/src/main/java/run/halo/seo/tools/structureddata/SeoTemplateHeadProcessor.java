package run.halo.seo.tools.structureddata;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.TreeMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.context.IWebContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.dialect.TemplateHeadProcessor;
import run.halo.seo.tools.model.OpenGraph;
import run.halo.seo.tools.model.SeoSetting;
import run.halo.seo.tools.model.StructuredData;
import run.halo.seo.tools.utils.DescriptionUtils;

/**
 * Writes into the head of a rendered theme page, as the settings say: the JSON-LD of the maker
 * that supports the page, the Open Graph, Twitter card and WeChat share meta, the canonical link
 * and the search engine verification meta. A part that fails is left out of the page.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class SeoTemplateHeadProcessor implements TemplateHeadProcessor {

    private final ReactiveSettingFetcher settingFetcher;
    private final StructuredDataMakerManagerFactory structuredDataMakerManagerFactory;
    private final ExternalLinkProcessor externalLinkProcessor;

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model,
                              IElementModelStructureHandler structureHandler) {
        var modelFactory = context.getModelFactory();
        var page = PageInfo.of(context);
        return Flux.concat(structuredData(context), socialMedia(page), canonicalLink(page),
                verification())
            .doOnNext(html -> model.add(modelFactory.createText(html)))
            .then();
    }

    private Mono<String> structuredData(ITemplateContext context) {
        return SeoSetting.getStructuredData(settingFetcher)
            .filter(SeoSetting.StructuredDataSetting::isEnabled)
            .flatMap(setting -> Mono.justOrEmpty(
                structuredDataMakerManagerFactory.createManager().findSupportingMaker(context)))
            .flatMap(maker -> maker.make(context))
            .map(data -> "<script type=\"application/ld+json\">" + toJsonLd(data)
                + "</script>\n")
            .onErrorResume(e -> {
                log.warn("Failed to make structured data for the page", e);
                return Mono.empty();
            });
    }

    private Mono<String> socialMedia(PageInfo page) {
        return SeoSetting.getSocialMedia(settingFetcher)
            .map(setting -> {
                var html = new StringBuilder();
                var image = absolute(page.image());
                var og = setting.getOpenGraph();
                if (og != null && og.isEnabled()) {
                    var attributes = new OpenGraph.AdditionalAttributes();
                    attributes.put("og:url", absolute(page.url()));
                    attributes.put("og:site_name", page.siteTitle());
                    if (page.article()) {
                        attributes.put("og:type", "article");
                    }
                    var openGraph = new OpenGraph()
                        .setTitle(page.title())
                        .setDescription(page.description())
                        .setImage(StringUtils.defaultIfBlank(image,
                            absolute(og.getDefaultImage())))
                        .setAdditionalMetaAttributes(attributes);
                    new TreeMap<>(openGraph.toMetaAttributes()).forEach((property, values) ->
                        values.forEach(value -> html.append(meta("property", property, value))));
                }
                var twitter = setting.getTwitterCard();
                if (twitter != null && twitter.isEnabled()) {
                    html.append(meta("name", "twitter:card",
                        StringUtils.defaultIfBlank(twitter.getCard(), "summary_large_image")));
                    html.append(meta("name", "twitter:site", twitter.getSite()));
                    html.append(meta("name", "twitter:title", page.title()));
                    html.append(meta("name", "twitter:description", page.description()));
                    html.append(meta("name", "twitter:image", image));
                }
                var wechat = setting.getWechatShare();
                if (wechat != null && wechat.isEnabled()) {
                    html.append(meta("itemprop", "name", page.title()));
                    html.append(meta("itemprop", "description", page.description()));
                    html.append(meta("itemprop", "image", image));
                }
                return html.toString();
            })
            .filter(StringUtils::isNotEmpty)
            .onErrorResume(e -> {
                log.warn("Failed to write social media meta", e);
                return Mono.empty();
            });
    }

    private Mono<String> canonicalLink(PageInfo page) {
        return SeoSetting.getCanonicalLink(settingFetcher)
            .filter(SeoSetting.CanonicalLink::isEnabled)
            .filter(setting -> StringUtils.isNotBlank(page.url()))
            .map(setting -> "<link rel=\"canonical\" href=\""
                + HtmlUtils.htmlEscape(absolute(page.url())) + "\">\n");
    }

    private Mono<String> verification() {
        return SeoSetting.getSearchEngineVerification(settingFetcher)
            .filter(setting -> BooleanUtils.isTrue(setting.getEnabled())
                && setting.getItems() != null)
            .map(setting -> {
                var html = new StringBuilder();
                new TreeMap<>(setting.getItems()).forEach((name, code) ->
                    html.append(meta("name", name, code)));
                return html.toString();
            })
            .filter(StringUtils::isNotEmpty);
    }

    private String absolute(String link) {
        return StringUtils.isBlank(link) ? link : externalLinkProcessor.processLink(link);
    }

    private static String meta(String keyAttribute, String key, String content) {
        if (StringUtils.isBlank(key) || StringUtils.isBlank(content)) {
            return "";
        }
        return "<meta " + keyAttribute + "=\"" + HtmlUtils.htmlEscape(key) + "\" content=\""
            + HtmlUtils.htmlEscape(content) + "\">\n";
    }

    /**
     * "</" is escaped so the data cannot close the script element.
     */
    static String toJsonLd(StructuredData data) {
        try {
            return JsonUtils.mapper().writeValueAsString(data).replace("</", "<\\/");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write structured data", e);
        }
    }

    /**
     * What the social meta and canonical link say about the page: the post, single page or doc
     * it shows, else the site itself at the requested path.
     */
    record PageInfo(String title, String description, String image, String url,
                    String siteTitle, boolean article) {

        static PageInfo of(ITemplateContext context) {
            JsonNode site = node(context, "site");
            String siteTitle = text(site, "/title");
            String requestPath = context instanceof IWebContext webContext
                ? webContext.getExchange().getRequest().getRequestPath() : null;
            for (String name : List.of("post", "singlePage")) {
                JsonNode content = node(context, name);
                if (content != null) {
                    return new PageInfo(text(content, "/spec/title"),
                        DescriptionUtils.cleanDescription(text(content, "/status/excerpt")),
                        text(content, "/spec/cover"),
                        StringUtils.defaultIfBlank(text(content, "/status/permalink"),
                            requestPath),
                        siteTitle, true);
                }
            }
            JsonNode docTree = node(context, "docTree");
            if (docTree != null) {
                return new PageInfo(text(docTree, "/spec/title"),
                    text(docTree, "/spec/description"), text(site, "/logo"),
                    StringUtils.defaultIfBlank(text(docTree, "/status/permalink"), requestPath),
                    siteTitle, true);
            }
            return new PageInfo(siteTitle, text(site, "/seo/description"), text(site, "/logo"),
                requestPath, siteTitle, false);
        }

        private static JsonNode node(ITemplateContext context, String name) {
            Object variable = context.getVariable(name);
            return variable == null ? null
                : JsonUtils.mapper().convertValue(variable, JsonNode.class);
        }

        private static String text(JsonNode node, String pointer) {
            if (node == null) {
                return null;
            }
            JsonNode value = node.at(pointer);
            return value.isValueNode() && !value.isNull() ? value.asText() : null;
        }
    }
}
