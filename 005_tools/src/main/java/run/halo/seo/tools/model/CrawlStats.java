/*
 * Holds crawl statistics as two flat lists: a count for each date and vendor pair, and a total
 * count for each vendor.
 */
package run.halo.seo.tools.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CrawlStats {
    private List<DailyCount> dailyCounts;
    private List<VendorTotal> vendorTotals;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DailyCount {
        /**
         * The date is kept as a plain string and is never parsed or checked here.
         */
        private String date;
        private String vendor;
        private int count;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class VendorTotal {
        private String vendor;
        private int count;
    }
}
