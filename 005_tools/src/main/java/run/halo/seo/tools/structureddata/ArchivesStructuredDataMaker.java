/*
 * Builds structured data of type CollectionPage, named "Archives", for contexts whose _templateId
 * is "archives". make converts the site variable to JSON and fetches the structured-data settings
 * through SeoSetting. It then maps those settings into a record whose URL is the site URL joined
 * to the archives route. The record's publisher is built from the site and the settings.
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
public class ArchivesStructuredDataMaker implements StructuredDataMaker {

    private final ExternalLinkProcessor externalLinkProcessor;
    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public Mono<StructuredData> make(ITemplateContext context) {
        // The site variable is converted before the settings arrive, so the map step only reads
        // this captured node. An empty settings Mono leaves the result empty.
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

        // Missing fields read as empty strings, and the two parts are joined as they are, with no
        // separator added. For example, url "S" and archivesUri "/archives" give "S/archives".
        String siteUrl = site.at("/url").asText();
        String archivesUri = site.at("/routes/archivesUri").asText();
        String fullArchivesUrl = siteUrl + archivesUri;

        StructuredData structuredData = new StructuredData()
            .setType("CollectionPage")
            .setName("Archives")
            .setUrl(fullArchivesUrl)
            .setMainEntityOfPage(fullArchivesUrl);

        // The publisher is the only part of the record that depends on the fetched settings.
        var publisher = StructuredDataUtils.createPublisher(site, setting, externalLinkProcessor);
        structuredData.setPublisher(publisher);

        return structuredData;
    }

    @Override
    public boolean supports(ITemplateContext context) {
        Object templateId = context.getVariable("_templateId");
        return "archives".equals(templateId);
    }
}
