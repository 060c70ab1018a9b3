/*
 * Storage contract for crawl records. The filter saves batches, the reconciler saves single moved
 * records, and the retention scheduler calls deleteOlderThan and deleteExcess. The paging, count
 * and stats methods serve queries filtered by vendor and status code.
 */
package run.halo.seo.tools.crawl;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import run.halo.seo.tools.model.CrawlStats;

public interface CrawlRecordStore {

    /**
     * Names of sortable fields, passed as sortField.
     */
    String SORT_FIELD_CRAWLED_AT = "crawledAt";
    String SORT_FIELD_RESPONSE_TIME_MS = "responseTimeMs";

    void save(CrawlRecordData record);

    void saveAll(List<CrawlRecordData> records);

    /**
     * Convenience form that discards whether a next page exists.
     */
    default List<CrawlRecordData> listPaged(int page, int size,
                                            String vendor,
                                            Integer statusCode,
                                            String sortField,
                                            boolean ascending) {
        return listPage(page, size, vendor, statusCode, sortField, ascending).items();
    }

    Page<CrawlRecordData> listPage(int page, int size,
                                   String vendor,
                                   Integer statusCode,
                                   String sortField,
                                   boolean ascending);

    long count(String vendor, Integer statusCode);

    void deleteById(String id);

    void deleteOlderThan(Instant cutoff);

    void deleteExcess(long count);

    CrawlStats getStats(LocalDate startDate, LocalDate endDate);

    /**
     * One page of results and whether more follow.
     */
    record Page<T>(List<T> items, boolean hasNext) {}
}
