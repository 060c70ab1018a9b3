/*
 * Builds Series structured data for a tag page. make converts the tag and site template variables
 * to JSON trees and waits for the structured-data setting. createSeriesStructuredData then sets
 * the tag's display name, uses its processed permalink as both url and main entity, and attaches
 * the site publisher. supports picks it whenever a tag variable is present, whatever the template
 * id.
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
 * Tag Structured Data Maker.
 */
@Component
@RequiredArgsConstructor
public class TagStructuredDataMaker implements StructuredDataMaker {
    private final ExternalLinkProcessor externalLinkProcessor;
    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public Mono<StructuredData> make(ITemplateContext context) {
        // Converted to a JsonNode so its fields can be read by JSON pointer.
        JsonNode tag = JsonUtils.mapper().convertValue(
            context.getVariable("tag"), JsonNode.class);
        JsonNode site = JsonUtils.mapper().convertValue(
            context.getVariable("site"), JsonNode.class);

        return SeoSetting.getStructuredData(settingFetcher)
            .map(setting -> createSeriesStructuredData(tag, site, setting));
    }

    private StructuredData createSeriesStructuredData(JsonNode tag, JsonNode site,
                                                     StructuredDataSetting setting) {
        if (tag == null) {
            return null;
        }

        // An absent permalink defaults to an empty string before processLink makes it absolute;
        // the result is both the url and mainEntityOfPage.
        String tagPermalink = externalLinkProcessor.processLink(tag.at("/status/permalink").asText(""));

        // asText() without a default still gives an empty string when displayName is missing.
        StructuredData structuredData = new StructuredData()
                .setType("Series")
                .setName(tag.at("/spec/displayName").asText())
                .setUrl(tagPermalink)
                .setMainEntityOfPage(tagPermalink);

        // 设置发布者信息
        Publisher publisher = StructuredDataUtils.createPublisher(site, setting,
            externalLinkProcessor);
        // The publisher comes from the site data and the setting, not from the tag.
        structuredData.setPublisher(publisher);

        return structuredData;
    }

    @Override
    public boolean supports(ITemplateContext context) {
        // Any context holding a tag variable matches, so a page template that exposes a tag is
        // handled here too.
        return context.getVariable("tag") != null;
    }
}
