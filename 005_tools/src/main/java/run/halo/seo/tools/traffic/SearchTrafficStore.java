/*
 * Storage contract for daily aggregated traffic records. The filter writes batches through
 * upsertAll, the retention scheduler calls deleteOlderThan with a cutoff 180 days back, and the
 * backfill scheduler calls backfillStructuredSourceFields with a limit of 1000. The remaining
 * methods read records and statistics for a date range, optionally narrowed by engine or by a
 * TrafficSourceQuery.
 */
package run.halo.seo.tools.traffic;

import java.time.LocalDate;
import java.util.List;

import run.halo.seo.tools.model.SearchTrafficStats;
import run.halo.seo.tools.model.TrafficSourceStats;

/**
 * Abstract storage interface for SEO search traffic records.
 */
public interface SearchTrafficStore {

    void upsert(SearchTrafficRecord record);

    void upsertAll(List<SearchTrafficRecord> records);

    long deleteOlderThan(LocalDate cutoff);

    List<SearchTrafficRecord> listByDateRange(LocalDate startDate, LocalDate endDate, String engine);

    SearchTrafficStats getStatsByDay(LocalDate startDate, LocalDate endDate);

    SearchTrafficStats getDistribution(LocalDate startDate, LocalDate endDate);

    List<SearchTrafficStats.LandingPageStat> getTopLandingPages(
            LocalDate startDate, LocalDate endDate, String engine, int limit);

    TrafficSourceStats getTrafficSourceStats(
            LocalDate startDate, LocalDate endDate, TrafficSourceQuery query);

    TrafficSourceStats getTrafficSourceDistribution(
            LocalDate startDate, LocalDate endDate, TrafficSourceQuery query);

    List<TrafficSourceStats.LandingPageStat> getTrafficSourceLandingPages(
            LocalDate startDate, LocalDate endDate, TrafficSourceQuery query, int limit);

    /**
     * The returned count is logged by the backfill scheduler only when it is positive.
     */
    long backfillStructuredSourceFields(int limit);
}
