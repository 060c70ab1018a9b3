/*
 * Mutable value for one crawler visit; Lombok @Data generates getters, setters, equals, hashCode
 * and toString.
 */
package run.halo.seo.tools.crawl;

import java.time.Instant;

import lombok.Data;

@Data
public class CrawlRecordData {
    private String id;
    private String pagePath;
    private String spiderVendor;
    private String userAgent;
    private long responseTimeMs;
    private long contentSize;
    private int statusCode;
    private Instant crawledAt;
}
