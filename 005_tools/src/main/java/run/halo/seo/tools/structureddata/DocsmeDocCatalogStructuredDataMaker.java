/*
 * Produces CollectionPage structured data for contexts whose _templateId is
 * "plugin:docsme:doc-catalog". make converts the docTree and site variables to JSON, then fetches
 * the structured-data settings. It maps them to a record named after the doc tree's title and
 * linked to its processed permalink. The publisher is built from the site and the settings.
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
import run.halo.seo.tools.model.StructuredData;
import run.halo.seo.tools.utils.StructuredDataUtils;

@Component
@RequiredArgsConstructor
public class DocsmeDocCatalogStructuredDataMaker implements StructuredDataMaker {

    private final ExternalLinkProcessor externalLinkProcessor;
    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public boolean supports(ITemplateContext context) {
        return "plugin:docsme:doc-catalog".equals(context.getVariable("_templateId"));
    }

    @Override
    public Mono<StructuredData> make(ITemplateContext context) {
        // Both variables are converted before the settings arrive, so the map step only reads
        // these captured nodes.
        JsonNode docTree = JsonUtils.mapper().convertValue(
            context.getVariable("docTree"), JsonNode.class);
        JsonNode site = JsonUtils.mapper().convertValue(
            context.getVariable("site"), JsonNode.class);

        return SeoSetting.getStructuredData(settingFetcher)
            .map(setting -> createCollectionPageStructuredData(docTree, site, setting));
    }

    private StructuredData createCollectionPageStructuredData(
        JsonNode docTree, JsonNode site, SeoSetting.StructuredDataSetting setting) {

        // An absent status.permalink becomes an empty string before processLink. The result fills
        // both url and mainEntityOfPage.
        String permalink =
            externalLinkProcessor.processLink(docTree.at("/status/permalink").asText(""));

        StructuredData structuredData = new StructuredData()
            .setType("CollectionPage")
            .setName(docTree.at("/spec/title").asText())
            .setUrl(permalink)
            .setMainEntityOfPage(permalink);
        String description = docTree.at("/spec/description").asText();

        // isNotBlank rejects empty and whitespace-only text, so a description of "  " leaves the
        // description unset.
        if (StringUtils.isNotBlank(description)) {
            structuredData.setDescription(description);
        }

        var publisher = StructuredDataUtils.createPublisher(site, setting, externalLinkProcessor);
        structuredData.setPublisher(publisher);

        return structuredData;
    }
}
