/*
 * Builds CollectionPage structured data named "Categories" for contexts whose _templateId is
 * "categories". make converts the site variable to JSON and waits for the structured-data settings
 * from SeoSetting. It maps them to a record pointing at the site URL followed by the categories
 * route, with a publisher derived from the site and the settings. An empty settings Mono leaves
 * the result empty.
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
public class CategoriesStructuredDataMaker implements StructuredDataMaker {

    private final ExternalLinkProcessor externalLinkProcessor;
    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public Mono<StructuredData> make(ITemplateContext context) {
        JsonNode site = JsonUtils.mapper().convertValue(
            context.getVariable("site"), JsonNode.class);

        return SeoSetting.getStructuredData(settingFetcher)
            .map(setting -> {
                return createCollectionPageStructuredData(site, setting);
            });
    }

    private StructuredData createCollectionPageStructuredData(JsonNode site,
        SeoSetting.StructuredDataSetting setting) {
        if (site == null) {
            return null;
        }

        // Fields read as empty strings when absent and are concatenated without a separator. For
        // example, url "S" and categoriesUri "/categories" yield "S/categories".
        String siteUrl = site.at("/url").asText();
        String categoriesUri = site.at("/routes/categoriesUri").asText();
        String fullCategoriesUrl = siteUrl + categoriesUri;

        StructuredData structuredData = new StructuredData()
            .setType("CollectionPage")
            .setName("Categories")
            .setUrl(fullCategoriesUrl)
            .setMainEntityOfPage(fullCategoriesUrl);

        // The fetched settings reach the record only through this publisher.
        var publisher = StructuredDataUtils.createPublisher(site, setting, externalLinkProcessor);
        structuredData.setPublisher(publisher);

        return structuredData;
    }


    @Override
    public boolean supports(ITemplateContext context) {
        Object templateId = context.getVariable("_templateId");
        return "categories".equals(templateId);
    }
}
