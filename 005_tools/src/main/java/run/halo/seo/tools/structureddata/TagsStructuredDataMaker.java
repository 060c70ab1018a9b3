/*
 * Builds CollectionPage structured data for the page that lists all tags. Only the site variable
 * is read: make converts it to a JSON tree and waits for the structured-data setting.
 * createCollectionPageStructuredData then joins the site URL with the tags route to form the page
 * URL and attaches the site publisher. supports picks it when _templateId is "tags".
 */
package run.halo.seo.tools.structureddata;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.thymeleaf.context.ITemplateContext;

import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.seo.tools.model.SeoSetting;
import run.halo.seo.tools.model.SeoSetting.StructuredDataSetting;
import run.halo.seo.tools.model.StructuredData;
import run.halo.seo.tools.model.StructuredData.Publisher;
import run.halo.seo.tools.utils.StructuredDataUtils;

/**
 * Tags Structured Data Maker.
 */
@Component
@RequiredArgsConstructor
public class TagsStructuredDataMaker implements StructuredDataMaker {
    private final ExternalLinkProcessor externalLinkProcessor;
    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public Mono<StructuredData> make(ITemplateContext context) {
        JsonNode site = JsonUtils.mapper()
                .convertValue(context.getVariable("site"), JsonNode.class);
        return SeoSetting.getStructuredData(settingFetcher)
            .map(setting -> createCollectionPageStructuredData(site, setting));
    }

    private StructuredData createCollectionPageStructuredData(JsonNode site, 
                                                              StructuredDataSetting setting) {
        if (site == null) {
            return null;
        }

        // A missing url or routes/tagsUri gives an empty string, so a site that lacks both yields
        // an empty URL.
        String siteUrl = site.at("/url").asText();
        String tagsUri = site.at("/routes/tagsUri").asText();
        // Plain concatenation with no separator added and no processLink call: a site url S with
        // tagsUri "/tags" gives "S/tags".
        String fullTagsUrl = siteUrl + tagsUri;

        // The name is the fixed label "Tags", not taken from site data, and the same URL is used
        // for url and mainEntityOfPage.
        StructuredData structuredData = new StructuredData()
                .setType("CollectionPage")
                .setName("Tags")
                .setUrl(fullTagsUrl)
                .setMainEntityOfPage(fullTagsUrl);

        // 设置发布者信息
        Publisher publisher =
                StructuredDataUtils.createPublisher(site, setting, externalLinkProcessor);
        // The publisher is built from the same site node and the setting.
        structuredData.setPublisher(publisher);

        return structuredData;
    }

    @Override
    public boolean supports(ITemplateContext context) {
        // Only the template id is checked; whether the site variable is present is not.
        Object templateId = context.getVariable("_templateId");
        return "tags".equals(templateId);
    }
}
