/*
 * Produces Person structured data for contexts whose _templateId is "author". make converts the
 * author variable to JSON and builds the record at once, without waiting on anything. Unlike the
 * site-based makers, it fetches no SEO settings and sets no publisher.
 */
package run.halo.seo.tools.structureddata;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.thymeleaf.context.ITemplateContext;

import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.seo.tools.model.StructuredData;

@Component
@RequiredArgsConstructor
public class AuthorStructuredDataMaker implements StructuredDataMaker {

    private final ExternalLinkProcessor externalLinkProcessor;

    @Override
    public Mono<StructuredData> make(ITemplateContext context) {
        JsonNode author = JsonUtils.mapper().convertValue(
            context.getVariable("author"), JsonNode.class);
        return Mono.just(createPersonStructuredData(author));
    }

    private StructuredData createPersonStructuredData(JsonNode author) {
        if (author == null) {
            return null;
        }

        // A missing status.permalink defaults to an empty string before the link processor sees
        // it. The processed link is reused for both url and mainEntityOfPage.
        String permalink = externalLinkProcessor.processLink(
            author.at("/status/permalink").asText(""));
        StructuredData structuredData = new StructuredData()
            .setType("Person")
            .setName(author.at("/spec/displayName").asText())
            .setUrl(permalink)
            .setMainEntityOfPage(permalink);

        // Description is set only for a non-empty bio, so an absent bio leaves it unset.
        String bio = author.at("/spec/bio").asText();
        if (bio != null && !bio.isEmpty()) {
            structuredData.setDescription(bio);
        }

        return structuredData;
    }

    @Override
    public boolean supports(ITemplateContext context) {
        return "author".equals(context.getVariable("_templateId"));
    }
}
