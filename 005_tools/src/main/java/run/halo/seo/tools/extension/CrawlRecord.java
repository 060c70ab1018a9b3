/*
 * Declares the CrawlRecord extension kind in group seo.halo.run, version v1alpha1. Its spec holds
 * a single crawl observation: page path, spider vendor, response time, content size and HTTP
 * status.
 */
package run.halo.seo.tools.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "CrawlRecord", group = "seo.halo.run",
    version = "v1alpha1", singular = "crawlrecord", plural = "crawlrecords")
public class CrawlRecord extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private Spec spec;

    @Data
    @Schema(name = "CrawlRecordSpec")
    public static class Spec {

        private String pagePath;

        private String spiderVendor;

        /**
         * Primitive fields default to 0 when a value is not set.
         */
        private long responseTimeMs;

        private long contentSize;

        private int statusCode;

    }

}
