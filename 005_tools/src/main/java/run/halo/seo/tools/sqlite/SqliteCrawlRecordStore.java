/*
 * Stores crawl records in the SQLite crawl_records table through SqliteDatabase: every change runs
 * in writeTransaction and every query in read. Saves are upserts keyed by id, after a missing id
 * or crawl time is filled in on the caller's own object. Listing uses offset paging and fetches
 * one extra row to learn whether another page exists. Optional vendor and status filters are built
 * by filter and bound by SqlFilter in the same order, so placeholders and values stay aligned. The
 * cleanup methods delete the oldest rows, at most CLEANUP_BATCH_SIZE per call, so a larger backlog
 * needs repeated calls.
 */
package run.halo.seo.tools.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

import run.halo.seo.tools.crawl.CrawlRecordData;
import run.halo.seo.tools.crawl.CrawlRecordStore;
import run.halo.seo.tools.model.CrawlStats;

@Component
public class SqliteCrawlRecordStore implements CrawlRecordStore {

    /**
     * Caps rows removed per deleteOlderThan or deleteExcess call, keeping each write transaction
     * bounded; 2500 excess rows take three calls.
     */
    static final int CLEANUP_BATCH_SIZE = 1000;

    /**
     * A conflict on id turns the insert into a full overwrite of every other column with the new
     * values.
     */
    private static final String UPSERT_SQL = """
        INSERT INTO crawl_records(
            id, page_path, spider_vendor, user_agent, response_time_ms,
            content_size, status_code, crawled_at
        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT(id) DO UPDATE SET
            page_path = excluded.page_path,
            spider_vendor = excluded.spider_vendor,
            user_agent = excluded.user_agent,
            response_time_ms = excluded.response_time_ms,
            content_size = excluded.content_size,
            status_code = excluded.status_code,
            crawled_at = excluded.crawled_at
        """;

    private final SqliteDatabase database;

    public SqliteCrawlRecordStore(SqliteDatabase database) {
        this.database = database;
    }

    @Override
    public void save(CrawlRecordData record) {
        database.writeTransaction(connection -> {
            // The record is filled in before binding, so the caller's object ends up holding the
            // generated id and timestamp.
            prepareDefaults(record);
            try (var statement = connection.prepareStatement(UPSERT_SQL)) {
                bind(statement, record);
                statement.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public void saveAll(List<CrawlRecordData> records) {
        if (records.isEmpty()) {
            // An empty list returns before any transaction is opened.
            return;
        }
        database.writeTransaction(connection -> {
            // One prepared statement is rebound for each record, and all rows run as a single
            // batch inside one transaction.
            try (var statement = connection.prepareStatement(UPSERT_SQL)) {
                for (var record : records) {
                    prepareDefaults(record);
                    bind(statement, record);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            return null;
        });
    }

    @Override
    public Page<CrawlRecordData> listPage(int page, int size, String vendor, Integer statusCode,
                                          String sortField, boolean ascending) {
        // Pages are 1-based; a page or size below 1 is raised to 1.
        int safePage = Math.max(page, 1);
        int safeSize = Math.max(size, 1);
        // Only two fixed column names can reach the SQL text: "responseTimeMs" selects
        // response_time_ms, and any other value, including null, sorts by crawled_at.
        String column = "responseTimeMs".equals(sortField) ? "response_time_ms" : "crawled_at";
        String direction = ascending ? "ASC" : "DESC";
        var filter = filter(vendor, statusCode);
        // Ordering by id as a tiebreaker keeps rows with equal sort values in a stable order
        // across pages.
        var sql = "SELECT * FROM crawl_records" + filter.clause()
            + " ORDER BY " + column + " " + direction + ", id " + direction
            + " LIMIT ? OFFSET ?";
        return database.read(connection -> {
            var records = new ArrayList<CrawlRecordData>(safeSize + 1);
            try (var statement = connection.prepareStatement(sql)) {
                int index = filter.bind(statement);
                // One more row than the page size is fetched. For page 3 of size 20 this gives
                // LIMIT 21 OFFSET 40, and a 21st row sets hasNext.
                statement.setInt(index++, safeSize + 1);
                // The cast to long comes before the multiply, so a large page number cannot
                // overflow int arithmetic.
                statement.setLong(index, (long) (safePage - 1) * safeSize);
                try (var result = statement.executeQuery()) {
                    while (result.next()) {
                        records.add(readRecord(result));
                    }
                }
            }
            boolean hasNext = records.size() > safeSize;
            // The sublist is copied so the page does not hold a view over the larger list that
            // includes the extra row.
            var items = hasNext ? new ArrayList<>(records.subList(0, safeSize)) : records;
            return new Page<>(items, hasNext);
        });
    }

    @Override
    public long count(String vendor, Integer statusCode) {
        var filter = filter(vendor, statusCode);
        return database.read(connection -> {
            try (var statement = connection.prepareStatement(
                "SELECT count(*) FROM crawl_records" + filter.clause())) {
                filter.bind(statement);
                try (var result = statement.executeQuery()) {
                    // count(*) yields a single row; the 0 is only a fallback if no row comes back.
                    return result.next() ? result.getLong(1) : 0L;
                }
            }
        });
    }

    @Override
    public void deleteById(String id) {
        database.writeTransaction(connection -> {
            try (var statement = connection.prepareStatement(
                "DELETE FROM crawl_records WHERE id = ?")) {
                statement.setString(1, id);
                statement.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public void deleteOlderThan(Instant cutoff) {
        database.writeTransaction(connection -> {
            // The limit and the oldest-first order go in a subquery that picks the ids, and the
            // outer DELETE removes exactly those rows.
            try (var statement = connection.prepareStatement(
                "DELETE FROM crawl_records WHERE id IN (\n"
                    + "    SELECT id FROM crawl_records\n"
                    + "    WHERE crawled_at < ?\n"
                    + "    ORDER BY crawled_at ASC, id ASC\n"
                    + "    LIMIT ?\n"
                    + ")\n")) {
                // The cutoff is compared as text against stored timestamps, both written by
                // SqliteTimestamp.format.
                statement.setString(1, SqliteTimestamp.format(cutoff));
                statement.setInt(2, CLEANUP_BATCH_SIZE);
                statement.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public void deleteExcess(long keepCount) {
        database.writeTransaction(connection -> {
            // Counting on the same connection inside the transaction means the total is the one
            // the delete acts on.
            var total = count(connection, null, null);
            // For example, a total of 5000 with keepCount 3000 gives 2000, capped to 1000. A
            // negative keepCount is treated as 0, and a total already at or under keepCount gives
            // 0.
            long deleteCount = Math.min(
                Math.max(total - Math.max(keepCount, 0L), 0L),
                CLEANUP_BATCH_SIZE);
            if (deleteCount == 0) {
                return null;
            }
            try (var statement = connection.prepareStatement(
                "DELETE FROM crawl_records WHERE id IN (\n"
                    + "    SELECT id FROM crawl_records\n"
                    + "    ORDER BY crawled_at ASC, id ASC\n"
                    + "    LIMIT ?\n"
                    + ")\n")) {
                statement.setLong(1, deleteCount);
                statement.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public CrawlStats getStats(LocalDate from, LocalDate to) {
        ZoneId zone = ZoneId.systemDefault();
        var fromInstant = SqliteTimestamp.format(from.atStartOfDay(zone).toInstant());
        // This builds a half-open range from the start of from to the start of the day after to,
        // in the system zone, so to is inclusive. For from = to, it covers exactly one local day.
        var toInstant = SqliteTimestamp.format(to.plusDays(1).atStartOfDay(zone).toInstant());
        return database.read(connection -> {
            var daily = new ArrayList<CrawlStats.DailyCount>();
            try (var statement = connection.prepareStatement("""
                SELECT date(crawled_at, 'localtime'), spider_vendor, count(*)
                FROM crawl_records
                WHERE crawled_at >= ? AND crawled_at < ? AND spider_vendor IS NOT NULL
                GROUP BY date(crawled_at, 'localtime'), spider_vendor
                ORDER BY date(crawled_at, 'localtime'), spider_vendor
                """)) {
                statement.setString(1, fromInstant);
                statement.setString(2, toInstant);
                try (var result = statement.executeQuery()) {
                    while (result.next()) {
                        daily.add(new CrawlStats.DailyCount(result.getString(1),
                            result.getString(2), result.getInt(3)));
                    }
                }
            }

            var totals = new ArrayList<CrawlStats.VendorTotal>();
            // Totals per vendor over the same range, highest count first, with ties broken by
            // vendor name.
            try (var statement = connection.prepareStatement("""
                SELECT spider_vendor, count(*) AS total
                FROM crawl_records
                WHERE crawled_at >= ? AND crawled_at < ? AND spider_vendor IS NOT NULL
                GROUP BY spider_vendor
                ORDER BY total DESC, spider_vendor ASC
                """)) {
                statement.setString(1, fromInstant);
                statement.setString(2, toInstant);
                try (var result = statement.executeQuery()) {
                    while (result.next()) {
                        totals.add(new CrawlStats.VendorTotal(result.getString(1),
                            result.getInt(2)));
                    }
                }
            }
            return new CrawlStats(daily, totals);
        });
    }

    /**
     * This changes the passed record itself: a missing id becomes a random UUID and a missing
     * crawl time becomes now.
     */
    private static void prepareDefaults(CrawlRecordData record) {
        if (record.getId() == null) {
            record.setId(UUID.randomUUID().toString());
        }
        if (record.getCrawledAt() == null) {
            record.setCrawledAt(Instant.now());
        }
    }

    private static void bind(PreparedStatement statement, CrawlRecordData record)
        throws SQLException {
        statement.setString(1, record.getId());
        statement.setString(2, record.getPagePath());
        statement.setString(3, record.getSpiderVendor());
        statement.setString(4, record.getUserAgent());
        statement.setLong(5, record.getResponseTimeMs());
        statement.setLong(6, record.getContentSize());
        statement.setInt(7, record.getStatusCode());
        // The placeholder order matches the column list in UPSERT_SQL: id first, crawled_at last.
        statement.setString(8, SqliteTimestamp.format(record.getCrawledAt()));
    }

    private static CrawlRecordData readRecord(ResultSet result) throws SQLException {
        var record = new CrawlRecordData();
        record.setId(result.getString("id"));
        record.setPagePath(result.getString("page_path"));
        record.setSpiderVendor(result.getString("spider_vendor"));
        record.setUserAgent(result.getString("user_agent"));
        record.setResponseTimeMs(result.getLong("response_time_ms"));
        record.setContentSize(result.getLong("content_size"));
        record.setStatusCode(result.getInt("status_code"));
        // Instant.parse requires ISO-8601 instant text in crawled_at, or reading the row throws.
        record.setCrawledAt(Instant.parse(result.getString("crawled_at")));
        return record;
    }

    /**
     * This variant works on a given connection so deleteExcess can count inside its own write
     * transaction.
     */
    private static long count(Connection connection, String vendor, Integer statusCode)
        throws SQLException {
        var filter = filter(vendor, statusCode);
        try (var statement = connection.prepareStatement(
            "SELECT count(*) FROM crawl_records" + filter.clause())) {
            filter.bind(statement);
            try (var result = statement.executeQuery()) {
                return result.next() ? result.getLong(1) : 0L;
            }
        }
    }

    /**
     * A null argument drops its condition; the clause lists vendor before status, matching the
     * order in which SqlFilter.bind sets values.
     */
    private static SqlFilter filter(String vendor, Integer statusCode) {
        if (vendor != null && statusCode != null) {
            return new SqlFilter(" WHERE spider_vendor = ? AND status_code = ?", vendor, statusCode);
        }
        if (vendor != null) {
            return new SqlFilter(" WHERE spider_vendor = ?", vendor, null);
        }
        if (statusCode != null) {
            return new SqlFilter(" WHERE status_code = ?", null, statusCode);
        }
        return new SqlFilter("", null, null);
    }

    private record SqlFilter(String clause, String vendor, Integer statusCode) {
        /**
         * Returns the next free parameter index. With both filters set, it binds 1 and 2 and
         * returns 3, so listPage puts LIMIT at 3 and OFFSET at 4.
         */
        int bind(PreparedStatement statement) throws SQLException {
            int index = 1;
            if (vendor != null) {
                statement.setString(index++, vendor);
            }
            if (statusCode != null) {
                statement.setInt(index++, statusCode);
            }
            return index;
        }
    }
}
