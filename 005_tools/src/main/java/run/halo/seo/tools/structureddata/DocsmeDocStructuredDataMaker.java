/*
 * Builds TechArticle structured data for a single document, matched by _templateId
 * "plugin:docsme:doc". make converts the docTree, docInfo and site variables to JSON, fetches the
 * structured-data settings and maps them into the article. Title, permalink and description come
 * from docTree. Publication dates and the author come from docInfo, which may be absent, and the
 * publisher is built from the site and the settings.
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
public class DocsmeDocStructuredDataMaker implements StructuredDataMaker {

    private final ExternalLinkProcessor externalLinkProcessor;
    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public boolean supports(ITemplateContext context) {
        Object templateId = context.getVariable("_templateId");
        return "plugin:docsme:doc".equals(templateId);
    }

    @Override
    public Mono<StructuredData> make(ITemplateContext context) {
        JsonNode docTree = JsonUtils.mapper().convertValue(
            context.getVariable("docTree"), JsonNode.class);
        JsonNode docInfo = JsonUtils.mapper().convertValue(
            context.getVariable("docInfo"), JsonNode.class);
        JsonNode site = JsonUtils.mapper().convertValue(
            context.getVariable("site"), JsonNode.class);

        return SeoSetting.getStructuredData(settingFetcher)
            .map(setting -> createTechArticleStructuredData(docTree, docInfo, site, setting));
    }

    private StructuredData createTechArticleStructuredData(JsonNode docTree, JsonNode docInfo,
        JsonNode site, SeoSetting.StructuredDataSetting setting) {

        String permalink =
            externalLinkProcessor.processLink(docTree.at("/status/permalink").asText(""));

        // The title goes into headline rather than name, unlike the catalog and listing makers in
        // this package.
        StructuredData structuredData = new StructuredData()
            .setType("TechArticle")
            .setHeadline(docTree.at("/spec/title").asText())
            .setUrl(permalink)
            .setMainEntityOfPage(permalink);

        String description = docTree.at("/spec/description").asText();
        if (StringUtils.isNotBlank(description)) {
            structuredData.setDescription(description);
        }

        // docInfo is optional. A null conversion result or a JSON null skips the dates and the
        // author entirely, leaving only the docTree fields and the publisher.
        if (docInfo != null && !docInfo.isNull()) {
            // Dates are copied as the text found under doc.spec, with no parsing or reformatting.
            // Blank or missing values leave the field unset.
            String publishedAt = docInfo.at("/doc/spec/publishedAt").asText();
            if (StringUtils.isNotBlank(publishedAt)) {
                structuredData.setDatePublished(publishedAt);
            }

            String updatedAt = docInfo.at("/doc/spec/updatedAt").asText();
            if (StringUtils.isNotBlank(updatedAt)) {
                structuredData.setDateModified(updatedAt);
            }

            // A non-blank owner becomes a Person author whose name is the owner text itself; for
            // example, owner "x" gives author name "x".
            String owner = docInfo.at("/doc/spec/owner").asText();
            if (StringUtils.isNotBlank(owner)) {
                var author = new StructuredData.Author()
                    .setType("Person")
                    .setName(owner);
                structuredData.setAuthor(author);
            }
        }

        var publisher = StructuredDataUtils.createPublisher(site, setting, externalLinkProcessor);
        structuredData.setPublisher(publisher);

        return structuredData;
    }
}
