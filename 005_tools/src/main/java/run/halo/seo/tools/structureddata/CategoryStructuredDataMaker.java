/*
 * Builds Series structured data for a single category, selected when _templateId is "category".
 * make converts both the category and the site variables to JSON up front, then fetches the
 * structured-data settings. It maps them into a record carrying the category's display name, its
 * permalink, an optional description and a publisher built from the site and the settings. Unlike
 * the categories listing maker, the URL comes from the category's own permalink rather than from
 * site routes.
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
import run.halo.seo.tools.model.StructuredData;
import run.halo.seo.tools.utils.StructuredDataUtils;

@Component
@RequiredArgsConstructor
public class CategoryStructuredDataMaker implements StructuredDataMaker {

    private final ExternalLinkProcessor externalLinkProcessor;
    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public Mono<StructuredData> make(ITemplateContext context) {
        JsonNode category = JsonUtils.mapper().convertValue(
            context.getVariable("category"), JsonNode.class);
        JsonNode site = JsonUtils.mapper().convertValue(
            context.getVariable("site"), JsonNode.class);

        return SeoSetting.getStructuredData(settingFetcher)
            .map(setting -> {
                return createSeriesStructuredData(category, site, setting);
            });
    }

    private StructuredData createSeriesStructuredData(JsonNode category, JsonNode site,
        SeoSetting.StructuredDataSetting setting) {
        // Only the category is checked here; the site node is passed to createPublisher as it is.
        if (category == null) {
            return null;
        }

        // An absent status.permalink becomes an empty string before processLink. The result fills
        // both url and mainEntityOfPage.
        String categoryPermalink = externalLinkProcessor.processLink(
            category.at("/status/permalink").asText(""));

        StructuredData structuredData = new StructuredData()
            .setType("Series")
            .setName(category.at("/spec/displayName").asText())
            .setUrl(categoryPermalink)
            .setMainEntityOfPage(categoryPermalink);

        // Empty descriptions are skipped, but a whitespace-only one is kept, because only isEmpty
        // is tested.
        String description = category.at("/spec/description").asText();
        if (description != null && !description.isEmpty()) {
            structuredData.setDescription(description);
        }

        var publisher = StructuredDataUtils.createPublisher(site, setting, externalLinkProcessor);
        structuredData.setPublisher(publisher);

        return structuredData;
    }


    @Override
    public boolean supports(ITemplateContext context) {
        return "category".equals(context.getVariable("_templateId"));
    }
}
