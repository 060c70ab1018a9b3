/*
 * Declares synchronous storage for push records: saving, filtered listing and paging, counting,
 * lookup by id, and deletion by age, by count, by id or of everything. The Page record pairs one
 * page of items with a hasNext flag. The default listPaged methods delegate to listPage and drop
 * that flag.
 */
package run.halo.seo.tools.push;

import java.time.Instant;
import java.util.List;

/**
 * Repository for push records.
 */
public interface PushRecordStore {

    void save(PushRecord record);

    List<PushRecord> listAll();

    List<PushRecord> listByEngine(String searchEngine);

    List<PushRecord> listByUrl(String url);

    List<PushRecord> listByStatus(PushRecord.Status status);

    default List<PushRecord> listPaged(int page, int size) {
        return listPage(page, size).items();
    }

    List<PushRecord> listPagedByEngine(String searchEngine, int page, int size);

    default List<PushRecord> listPaged(String searchEngine, PushRecord.Status status, String url,
        int page, int size) {
        return listPage(searchEngine, status, url, page, size).items();
    }

    Page<PushRecord> listPage(int page, int size);

    Page<PushRecord> listPage(String searchEngine, PushRecord.Status status, String url,
        int page, int size);

    long count();

    long countByEngine(String searchEngine);

    long count(String searchEngine, PushRecord.Status status, String url);

    void deleteOlderThan(Instant cutoff);

    void deleteExcess(long maxCount);

    PushRecord findById(String id);

    void deleteById(String id);

    void clearAll();

    /**
     * Carries only the items and hasNext; callers that need a total call count with the same
     * filters.
     */
    record Page<T>(List<T> items, boolean hasNext) {
    }
}
