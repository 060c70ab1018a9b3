/*
 * Builds WebSite structured data for contexts whose _templateId is "index". make converts the site
 * variable to JSON, fetches the structured-data settings and maps them into a record. The record
 * takes its name, URL, description and logo from the site node and its publisher from the site and
 * the settings. An empty settings Mono leaves the result empty.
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
public class IndexStructuredDataMaker implements StructuredDataMaker {

    private final ExternalLinkProcessor externalLinkProcessor;
    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public Mono<StructuredData> make(ITemplateContext context) {
        JsonNode site = JsonUtils.mapper().convertValue(
            context.getVariable("site"), JsonNode.class);

        return SeoSetting.getStructuredData(settingFetcher)
            .map(setting -> {
                return createWebSiteStructuredData(site, setting);
            });
    }

    private StructuredData createWebSiteStructuredData(JsonNode site,
        SeoSetting.StructuredDataSetting setting) {
        if (site == null) {
            return null;
        }

        // The raw site URL fills both url and mainEntityOfPage without going through the link
        // processor. An absent url gives an empty string.
        String siteUrl = site.at("/url").asText();

        StructuredData structuredData = new StructuredData()
            .setType("WebSite")
            .setName(site.at("/title").asText())
            .setUrl(siteUrl)
            .setMainEntityOfPage(siteUrl);

        // Blank or whitespace-only SEO descriptions are skipped, so the description stays unset
        // for them.
        String siteDescription = site.at("/seo/description").asText();
        if (StringUtils.isNotBlank(siteDescription)) {
            structuredData.setDescription(siteDescription);
        }

        var publisher = StructuredDataUtils.createPublisher(site, setting, externalLinkProcessor);
        structuredData.setPublisher(publisher);

        // The image is set only for a non-blank logo. createImageObject receives the raw logo text
        // together with the link processor.
        String siteLogo = site.at("/logo").asText();
        if (StringUtils.isNotBlank(siteLogo)) {
            var image = StructuredDataUtils.createImageObject(siteLogo, externalLinkProcessor);
            structuredData.setImage(image);
        }

        return structuredData;
    }

    @Override
    public boolean supports(ITemplateContext context) {
        Object templateId = context.getVariable("_templateId");
        return "index".equals(templateId);
    }
}
