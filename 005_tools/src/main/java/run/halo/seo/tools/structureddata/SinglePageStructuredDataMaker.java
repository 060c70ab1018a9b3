/*
 * Builds Article structured data for a single page rendered by a Thymeleaf template, along the
 * same path as the post maker. make converts the singlePage and site variables to JSON trees and
 * waits for the structured-data setting. createPageStructuredData then fills the headline,
 * description, dates, links, publisher, author and cover image, but adds no keywords. supports
 * picks it when _templateId is "page".
 */
package run.halo.seo.tools.structureddata;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.thymeleaf.context.ITemplateContext;

import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.seo.tools.model.SeoSetting;
import run.halo.seo.tools.model.SeoSetting.StructuredDataSetting;
import run.halo.seo.tools.model.StructuredData;
import run.halo.seo.tools.model.StructuredData.Author;
import run.halo.seo.tools.model.StructuredData.ImageObject;
import run.halo.seo.tools.model.StructuredData.Publisher;
import run.halo.seo.tools.utils.DescriptionUtils;
import run.halo.seo.tools.utils.StructuredDataUtils;

/**
 * SinglePage Structured Data Maker.
 */
@Component
@RequiredArgsConstructor
public class SinglePageStructuredDataMaker implements StructuredDataMaker {
    private final ExternalLinkProcessor externalLinkProcessor;
    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public Mono<StructuredData> make(ITemplateContext context) {
        // The page comes from the singlePage variable, while supports tests the template id
        // "page".
        JsonNode page = JsonUtils.mapper().convertValue(
            context.getVariable("singlePage"), JsonNode.class);
        JsonNode site = JsonUtils.mapper().convertValue(
            context.getVariable("site"), JsonNode.class);

        // Building waits for the setting, so an empty setting Mono leaves make empty.
        return SeoSetting.getStructuredData(settingFetcher)
            .map(setting -> createPageStructuredData(page, site, setting));
    }

    private StructuredData createPageStructuredData(JsonNode page, JsonNode site,
                                                    StructuredDataSetting setting) {
        // Processed once and reused for url and mainEntityOfPage, so the two always match.
        String permalink = externalLinkProcessor.processLink(
            page.at("/status/permalink").asText(""));

        // Pages are also typed as Article; missing fields become empty strings through asText(""),
        // and the excerpt is cleaned before use.
        StructuredData structuredData = new StructuredData()
                .setType("Article")
                .setHeadline(page.at("/spec/title").asText(""))
                .setDescription(DescriptionUtils.cleanDescription(
                    page.at("/status/excerpt").asText("")))
                .setUrl(permalink)
                .setMainEntityOfPage(permalink)
                .setDatePublished(page.at("/spec/publishTime").asText(""))
                .setDateModified(page.at("/status/lastModifyTime").asText(""));

        // 设置发布者信息
        Publisher publisher =
                StructuredDataUtils.createPublisher(site, setting, externalLinkProcessor);
        structuredData.setPublisher(publisher);

        // 设置作者信息
        JsonNode owner = page.at("/owner");
        Author author = StructuredDataUtils.createAuthor(owner, setting, externalLinkProcessor);
        // A null author from createAuthor leaves the author field unset.
        if (author != null) {
            structuredData.setAuthor(author);
        }

        // 设置图片
        String coverUrl = page.at("/spec/cover").asText("");
        // Blank or whitespace-only cover paths produce no image.
        if (StringUtils.isNotBlank(coverUrl)) {
            ImageObject image =
                StructuredDataUtils.createImageObject(coverUrl, externalLinkProcessor);
            structuredData.setImage(image);
        }

        return structuredData;
    }

    /**
     * Chosen only when the template id is exactly "page".
     */
    @Override
    public boolean supports(ITemplateContext context) {
        return "page".equals(context.getVariable("_templateId"));
    }
}
