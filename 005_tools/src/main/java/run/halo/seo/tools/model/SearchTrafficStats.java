/*
 * Holds search-engine traffic counts grouped three ways: per day and engine, per engine overall,
 * and per landing page and engine; Lombok generates the accessors, equals/hashCode and both
 * constructors.
 */
package run.halo.seo.tools.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class SearchTrafficStats {
    private List<DailyCount> dailyCounts;
    private List<EngineTotal> engineTotals;
    private List<LandingPageStat> landingPages;

    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class DailyCount {
        /**
         * Kept as plain text, so the format and sorting of dates are up to whoever fills this.
         */
        private String date;
        private String engine;
        private long count;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class EngineTotal {
        private String engine;
        private long count;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class LandingPageStat {
        private String pagePath;
        private String engine;
        private long count;
    }
}
