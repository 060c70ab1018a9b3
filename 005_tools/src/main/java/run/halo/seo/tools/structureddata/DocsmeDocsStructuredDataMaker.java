/*
 * Builds CollectionPage structured data for contexts whose _templateId is "plugin:docsme:docs".
 * make converts the site variable to JSON. If it is missing or JSON null, make returns an empty
 * Mono at once and fetches no settings. Otherwise it fetches the structured-data settings and maps
 * them into a record named after the site title, with a publisher built from the site and the
 * settings.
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
public class DocsmeDocsStructuredDataMaker implements StructuredDataMaker {

    private final ExternalLinkProcessor externalLinkProcessor;
    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public boolean supports(ITemplateContext context) {
        Object templateId = context.getVariable("_templateId");
        return "plugin:docsme:docs".equals(templateId);
    }

    @Override
    public Mono<StructuredData> make(ITemplateContext context) {
        JsonNode site = JsonUtils.mapper().convertValue(
            context.getVariable("site"), JsonNode.class);

        // Because site is checked here, before the settings are fetched,
        // createCollectionPageStructuredData can read it without its own null check.
        if (site == null || site.isNull()) {
            return Mono.empty();
        }

        return SeoSetting.getStructuredData(settingFetcher)
            .map(setting -> createCollectionPageStructuredData(site, setting));
    }

    private StructuredData createCollectionPageStructuredData(JsonNode site,
        SeoSetting.StructuredDataSetting setting) {

        // The listing URL is the fixed path "/docs" passed through the link processor, not a site
        // route, so it does not follow site.routes.
        String docsUrl = externalLinkProcessor.processLink("/docs");

        StructuredData structuredData = new StructuredData()
            .setType("CollectionPage")
            .setName(site.at("/title").asText())
            .setUrl(docsUrl)
            .setMainEntityOfPage(docsUrl);

        var publisher = StructuredDataUtils.createPublisher(site, setting, externalLinkProcessor);
        structuredData.setPublisher(publisher);

        return structuredData;
    }
}
