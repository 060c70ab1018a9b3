/*
 * Turns the post rendered by a Thymeleaf template into Article structured data. make converts the
 * template's post and site variables to Jackson trees and waits for the plugin's structured-data
 * setting. createArticleStructuredData then reads post fields by JSON pointer into a
 * StructuredData, and hands the publisher, author and cover image to StructuredDataUtils. supports
 * picks this maker only when the template id is "post".
 */
package run.halo.seo.tools.structureddata;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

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
 * Article Structured Data Maker.
 */
@Component
@RequiredArgsConstructor
public class PostStructuredDataMaker implements StructuredDataMaker {
    /**
     * Makes permalinks absolute, and is also passed to StructuredDataUtils for the publisher,
     * author and image URLs.
     */
    private final ExternalLinkProcessor externalLinkProcessor;
    /**
     * Read on every make call, since nothing here caches the setting.
     */
    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public Mono<StructuredData> make(ITemplateContext context) {
        // Turning the template variable into a JsonNode lets the builder read nested fields by
        // JSON pointer.
        JsonNode post = JsonUtils.mapper().convertValue(
            context.getVariable("post"), JsonNode.class);
        JsonNode site = JsonUtils.mapper().convertValue(
            context.getVariable("site"), JsonNode.class);

        // The Article is built only when the setting Mono emits; if that Mono completes empty,
        // make completes empty too.
        return SeoSetting.getStructuredData(settingFetcher)
            .map(setting -> createArticleStructuredData(post, site, setting));
    }

    private StructuredData createArticleStructuredData(JsonNode post, JsonNode site,
                                                      StructuredDataSetting setting) {
        // A missing permalink is passed to processLink as an empty string, and the one processed
        // value fills both url and mainEntityOfPage.
        String permalink = externalLinkProcessor.processLink(
            post.at("/status/permalink").asText(""));
        
        // asText("") makes every missing field an empty string, never null, and the excerpt goes
        // through cleanDescription before it is set.
        StructuredData structuredData = new StructuredData()
                .setType("Article")
                .setHeadline(post.at("/spec/title").asText(""))
                .setDescription(DescriptionUtils.cleanDescription(
                    post.at("/status/excerpt").asText("")))
                .setUrl(permalink)
                .setMainEntityOfPage(permalink)
                .setDatePublished(post.at("/spec/publishTime").asText(""))
                .setDateModified(post.at("/status/lastModifyTime").asText(""));

        // 设置发布者信息
        Publisher publisher =
                StructuredDataUtils.createPublisher(site, setting, externalLinkProcessor);
        structuredData.setPublisher(publisher);

        // 设置作者信息
        JsonNode owner = post.at("/owner");
        Author author = StructuredDataUtils.createAuthor(owner, setting, externalLinkProcessor);
        // createAuthor can return null, and then the author is simply left unset.
        if (author != null) {
            structuredData.setAuthor(author);
        }

        // 设置图片
        String coverUrl = post.at("/spec/cover").asText("");
        // Whitespace-only covers such as " " count as blank, so no image is added for them.
        if (StringUtils.isNotBlank(coverUrl)) {
            ImageObject image = StructuredDataUtils.createImageObject(coverUrl, externalLinkProcessor);
            structuredData.setImage(image);
        }

        // 设置标签
        JsonNode tagNodes = post.at("/tags");
        // at() on a post without /tags gives a node with no elements, so such a post adds no
        // keywords.
        if (tagNodes != null) {
            Iterator<JsonNode> iterator = tagNodes.elements();
            while (iterator.hasNext()) {
                JsonNode tagNode = iterator.next();
                // A tag without displayName adds an empty-string keyword, because asText on a
                // missing node returns "".
                String tagName = tagNode.at("/spec/displayName").asText();
                structuredData.addKeyword(tagName);
            }
        }

        return structuredData;
    }

    /**
     * Only the _templateId variable decides this; the post variable itself is not checked.
     */
    @Override
    public boolean supports(ITemplateContext context) {
        return "post".equals(context.getVariable("_templateId"));
    }
}
