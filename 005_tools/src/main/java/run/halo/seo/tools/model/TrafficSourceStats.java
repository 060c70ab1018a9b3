/*
 * Plain data holders for traffic source statistics. Lombok generates accessors, equals, hashCode,
 * toString, an empty constructor and an all-fields constructor for the outer class and for each
 * nested class. The all-fields constructors take their arguments in field declaration order, so
 * reordering fields changes every constructor call.
 */
package run.halo.seo.tools.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Aggregated stats for the traffic source section.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrafficSourceStats {

    /**
     * Daily counts grouped by date + source dimension
     */
    private List<DailyCount> dailyCounts;

    /**
     * Total counts grouped by source dimension
     */
    private List<SourceTotal> sourceTotals;

    /**
     * Landing pages with source breakdown
     */
    private List<LandingPageStat> landingPages;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DailyCount {
        /**
         * Held as a plain string; no date format is enforced here.
         */
        private String date;
        private String sourceCategory;
        private String sourceProvider;
        private String sourceProduct;
        private long count;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SourceTotal {
        private String sourceCategory;
        private String sourceProvider;
        private String sourceProduct;
        private long count;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LandingPageStat {
        private String pagePath;
        private long count;
        /**
         * Nothing here checks that these counts sum to the page count.
         */
        private List<SourceBreakdown> sources;
    }

    /**
     * Same fields as SourceTotal, but a separate type scoped to one landing page.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SourceBreakdown {
        private String sourceCategory;
        private String sourceProvider;
        private String sourceProduct;
        private long count;
    }
}
