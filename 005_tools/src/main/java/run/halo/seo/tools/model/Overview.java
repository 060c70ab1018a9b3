/*
 * Carries site SEO status flags and a redirection count, built through Lombok's builder, with one
 * derived flag that combines two stored ones.
 */
package run.halo.seo.tools.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Overview {
    private boolean httpsEnabled;
    private boolean hasDescription;
    private boolean sitemapEnabled;
    private boolean robotsEnabled;
    private boolean hasNoIndexMeta;
    private boolean crawlable;
    private boolean pushEnabled;
    private boolean crawlerEnabled;
    private boolean searchTrafficEnabled;
    private boolean searchVerificationConfigured;
    private boolean structuredDataEnabled;
    private boolean socialMediaConfigured;
    private boolean canonicalLinkEnabled;
    private int redirectionCount;

    @JsonProperty
    public boolean getAllowSearchEngineIndex() {
        return !hasNoIndexMeta && crawlable;
    }
}
