/*
 * Stores search-traffic rows in a SQLite table and answers the aggregate queries of
 * SearchTrafficStore over them. Writes go through database.writeTransaction and reads through
 * database.read, with each JDBC statement opened and closed inside that callback. Before every
 * write, prepare normalizes the record through TrafficSourceRegistry and derives an id from date,
 * engine and page path when none is set. Repeated upserts of the same key therefore add visits to
 * one row instead of creating new ones. Source-based reads narrow rows in SQL with a SourceFilter,
 * then normalize each row and apply query.matches in memory. Retention deletes and source backfill
 * each touch at most BATCH_LIMIT rows per call, so a large backlog needs repeated calls.
 */
package run.halo.seo.tools.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import run.halo.seo.tools.model.SearchTrafficStats;
import run.halo.seo.tools.model.TrafficSourceStats;
import run.halo.seo.tools.traffic.SearchTrafficRecord;
import run.halo.seo.tools.traffic.SearchTrafficStore;
import run.halo.seo.tools.traffic.TrafficSourceMatch;
import run.halo.seo.tools.traffic.TrafficSourceQuery;
import run.halo.seo.tools.traffic.TrafficSourceRegistry;

/** SQLite search-traffic store with upsert and date-batched retention. */
@Component
public class SqliteSearchTrafficStore implements SearchTrafficStore {

    /**
     * Caps the rows removed by one deleteOlderThan call and the rows updated by one
     * backfillStructuredSourceFields call, so each write transaction stays bounded in size.
     */
    static final int BATCH_LIMIT = 1000;

    private final SqliteDatabase database;

    public SqliteSearchTrafficStore(SqliteDatabase database) {
        this.database = database;
    }

    @Override
    public void upsert(SearchTrafficRecord record) {
        // prepare runs inside the transaction and mutates the caller's record: it normalizes the
        // source fields and may assign an id, and the caller sees both changes afterwards.
        database.writeTransaction(connection -> {
            prepare(record);
            try (PreparedStatement statement = connection.prepareStatement(UPSERT_SQL)) {
                bind(statement, record);
                statement.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public void upsertAll(List<SearchTrafficRecord> records) {
        // An empty list returns at once, so no transaction is opened and no empty batch is
        // executed.
        if (records.isEmpty()) {
            return;
        }
        // All records share one statement and one transaction. If two records in the list resolve
        // to the same id, the second hits the ON CONFLICT branch and adds its visits to the first,
        // in list order.
        database.writeTransaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(UPSERT_SQL)) {
                for (SearchTrafficRecord record : records) {
                    prepare(record);
                    bind(statement, record);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            return null;
        });
    }

    @Override
    public long deleteOlderThan(LocalDate cutoff) {
        return database.writeTransaction(connection -> {
            // The deletion runs through an id subquery so it can remove at most BATCH_LIMIT rows,
            // oldest date first with id as tie-break. The cutoff is exclusive, so a row dated
            // exactly on cutoff survives. Dates are compared as ISO yyyy-MM-dd strings, whose text
            // order matches calendar order.
            try (PreparedStatement statement = connection.prepareStatement("""
                    DELETE FROM search_traffic WHERE id IN (
                        SELECT id FROM search_traffic
                        WHERE date < ? ORDER BY date ASC, id ASC LIMIT ?
                    )
                    """)) {
                statement.setString(1, cutoff.toString());
                statement.setInt(2, BATCH_LIMIT);
                // Returns the number of rows deleted in this batch. A result equal to BATCH_LIMIT
                // means more old rows may still remain.
                return (long) statement.executeUpdate();
            }
        });
    }

    @Override
    public List<SearchTrafficRecord> listByDateRange(LocalDate from, LocalDate to, String engine) {
        // Both date bounds are inclusive. A null engine adds no engine condition, so rows of every
        // engine, including null ones, are returned, and the third placeholder is then neither
        // added nor bound.
        String sql = "SELECT * FROM search_traffic WHERE date >= ? AND date <= ?"
                + (engine == null ? "" : " AND engine = ?")
                + " ORDER BY date ASC, id ASC";
        return database.read(connection -> {
            List<SearchTrafficRecord> records = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, from.toString());
                statement.setString(2, to.toString());
                if (engine != null) {
                    statement.setString(3, engine);
                }
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        // Each row is passed through TrafficSourceRegistry.normalizeRecord before
                        // it is returned.
                        records.add(readRecord(result, true));
                    }
                }
            }
            return records;
        });
    }

    @Override
    public SearchTrafficStats getStatsByDay(LocalDate from, LocalDate to) {
        return database.read(connection -> {
            List<SearchTrafficStats.DailyCount> daily = new ArrayList<>();
            Map<String, Long> totalsByEngine = new LinkedHashMap<>();
            // The window sum(sum(visits)) OVER (PARTITION BY engine) repeats each engine's range
            // total on every grouped row, so one query yields both per-day counts and engine
            // totals. For example, engine A with 3 visits on day 1 and 5 on day 2 gives rows (d1,
            // A, 3, 8) and (d2, A, 5, 8). Rows with a null engine are left out.
            try (PreparedStatement statement = connection.prepareStatement("""
                    SELECT date, engine, sum(visits) AS total,
                        sum(sum(visits)) OVER (PARTITION BY engine) AS engine_total
                    FROM search_traffic
                    WHERE date >= ? AND date <= ? AND engine IS NOT NULL
                    GROUP BY date, engine ORDER BY date ASC, engine ASC
                    """)) {
                bindRange(statement, from, to);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        daily.add(new SearchTrafficStats.DailyCount(
                                result.getString(1), result.getString(2), result.getLong(3)));
                        // putIfAbsent keeps the first value seen, which is correct because
                        // engine_total is identical on every row of the same engine.
                        totalsByEngine.putIfAbsent(result.getString(2), result.getLong(4));
                    }
                }
            }
            // Engine totals are ordered by count descending, with ties ordered by engine name.
            List<SearchTrafficStats.EngineTotal> totals = totalsByEngine.entrySet().stream()
                    .map(entry -> new SearchTrafficStats.EngineTotal(entry.getKey(), entry.getValue()))
                    .sorted(Comparator.comparingLong(SearchTrafficStats.EngineTotal::getCount)
                            .reversed().thenComparing(SearchTrafficStats.EngineTotal::getEngine))
                    .toList();
            // Only daily counts and engine totals are filled; the third list stays empty.
            return new SearchTrafficStats(daily, totals, List.of());
        });
    }

    @Override
    public SearchTrafficStats getDistribution(LocalDate from, LocalDate to) {
        // Only the engine totals are filled; the daily and third lists are empty.
        return database.read(connection -> new SearchTrafficStats(
                List.of(), engineTotals(connection, from, to), List.of()));
    }

    @Override
    public List<SearchTrafficStats.LandingPageStat> getTopLandingPages(
            LocalDate from, LocalDate to, String engine, int limit) {
        // A negative limit is treated as zero, and zero returns an empty list without querying the
        // database.
        int safeLimit = Math.max(limit, 0);
        if (safeLimit == 0) {
            return List.of();
        }
        // Grouping is by page and engine, so a page appears once for each engine that sent
        // traffic. Rows missing either column are excluded. Ties on total are broken by page path,
        // then by engine, so the order is deterministic.
        String sql = """
                SELECT page_path, engine, sum(visits) AS total
                FROM search_traffic
                WHERE date >= ? AND date <= ?
                  AND page_path IS NOT NULL AND engine IS NOT NULL
                """ + (engine == null ? "" : " AND engine = ?") + """
                GROUP BY page_path, engine
                ORDER BY total DESC, page_path ASC, engine ASC LIMIT ?
                """;
        return database.read(connection -> {
            List<SearchTrafficStats.LandingPageStat> pages = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bindRange(statement, from, to);
                // The LIMIT placeholder shifts with the optional engine condition: it binds at
                // index 4 with an engine and at index 3 without one.
                int index = 3;
                if (engine != null) {
                    statement.setString(index++, engine);
                }
                statement.setInt(index, safeLimit);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        pages.add(new SearchTrafficStats.LandingPageStat(
                                result.getString(1), result.getString(2), result.getLong(3)));
                    }
                }
            }
            return pages;
        });
    }

    @Override
    public TrafficSourceStats getTrafficSourceStats(LocalDate from, LocalDate to, TrafficSourceQuery query) {
        // Each SQL group is mapped to a key according to resolvedGroupBy and merged, because
        // several groups can collapse into one key. For example, with groupBy "category", the
        // groups (d1, search, X) 4 and (d1, search, Y) 6 become a single entry (d1, search) with
        // 10. The same happens for different engines that share source fields.
        List<SourceAggregate> aggregates = sourceAggregates(from, to, query, true);
        Map<String, Map<SourceKey, Long>> byDate = new LinkedHashMap<>();
        Map<SourceKey, Long> totals = new LinkedHashMap<>();
        for (SourceAggregate aggregate : aggregates) {
            SourceKey key = sourceKey(aggregate.record(), query.resolvedGroupBy());
            byDate.computeIfAbsent(aggregate.date(), ignored -> new LinkedHashMap<>())
                    .merge(key, aggregate.visits(), Long::sum);
            totals.merge(key, aggregate.visits(), Long::sum);
        }
        List<TrafficSourceStats.DailyCount> daily = new ArrayList<>();
        // Daily entries follow the order in which dates and keys first appear in the query result;
        // the aggregate query itself has no ORDER BY.
        byDate.forEach((date, sources) -> sources.forEach((source, visits) ->
                daily.add(new TrafficSourceStats.DailyCount(
                        date, source.category(), source.provider(), source.product(), visits))));
        return new TrafficSourceStats(daily, sourceTotals(totals), List.of());
    }

    @Override
    public TrafficSourceStats getTrafficSourceDistribution(
            LocalDate from, LocalDate to, TrafficSourceQuery query) {
        Map<SourceKey, Long> totals = new LinkedHashMap<>();
        // Works the same way as the daily variant, except that aggregates carry no date, so every
        // key sums over the whole range.
        for (SourceAggregate aggregate : sourceAggregates(from, to, query, false)) {
            totals.merge(sourceKey(aggregate.record(), query.resolvedGroupBy()), aggregate.visits(), Long::sum);
        }
        return new TrafficSourceStats(List.of(), sourceTotals(totals), List.of());
    }

    @Override
    public List<TrafficSourceStats.LandingPageStat> getTrafficSourceLandingPages(
            LocalDate from, LocalDate to, TrafficSourceQuery query, int limit) {
        // A negative limit is treated as zero and returns an empty list.
        int safeLimit = Math.max(limit, 0);
        if (safeLimit == 0) {
            return List.of();
        }
        Map<String, Map<SourceKey, Long>> pages = new LinkedHashMap<>();
        // SQL already restricts rows to the top pages by total over the filtered rows.
        // query.matches can then drop rows, so a page's total here may be lower than its SQL rank,
        // and the final sort re-ranks. Keys always use the full category/provider/product triple,
        // whatever grouping the query asks for.
        for (SourceAggregate aggregate : landingPageAggregates(from, to, query, safeLimit)) {
            // Rows without a page path are skipped rather than grouped under null.
            if (aggregate.pagePath() == null) {
                continue;
            }
            pages.computeIfAbsent(aggregate.pagePath(), ignored -> new LinkedHashMap<>())
                    .merge(sourceKey(aggregate.record(), "sourceProduct"), aggregate.visits(), Long::sum);
        }
        List<TrafficSourceStats.LandingPageStat> result = new ArrayList<>();
        pages.forEach((page, sources) -> {
            // A page's total is the sum of its per-source breakdowns, so the two always agree.
            long total = sources.values().stream().mapToLong(Long::longValue).sum();
            List<TrafficSourceStats.SourceBreakdown> breakdown = sources.entrySet().stream()
                    .map(entry -> new TrafficSourceStats.SourceBreakdown(
                            entry.getKey().category(), entry.getKey().provider(),
                            entry.getKey().product(), entry.getValue()))
                    .sorted(Comparator.comparingLong(TrafficSourceStats.SourceBreakdown::getCount).reversed())
                    .toList();
            result.add(new TrafficSourceStats.LandingPageStat(page, total, breakdown));
        });
        // Pages are ordered by total descending, then by path ascending for ties.
        result.sort(Comparator.comparingLong(TrafficSourceStats.LandingPageStat::getCount)
                .reversed().thenComparing(TrafficSourceStats.LandingPageStat::getPagePath));
        return result;
    }

    @Override
    public long backfillStructuredSourceFields(int limit) {
        // The limit is clamped to the range 0 to BATCH_LIMIT. For example, 5000 becomes 1000, and
        // -3 becomes 0, which returns 0 without opening a transaction.
        int safeLimit = Math.max(Math.min(limit, BATCH_LIMIT), 0);
        if (safeLimit == 0) {
            return 0;
        }
        return database.writeTransaction(connection -> {
            // Selection and update share one write transaction, so the rows picked are exactly the
            // rows rewritten. Rows lacking source_product are taken oldest first.
            List<LegacySource> records = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement("""
                    SELECT id, engine FROM search_traffic
                    WHERE source_product IS NULL ORDER BY date ASC, id ASC LIMIT ?
                    """)) {
                statement.setInt(1, safeLimit);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        records.add(new LegacySource(result.getString(1), result.getString(2)));
                    }
                }
            }
            try (PreparedStatement update = connection.prepareStatement("""
                    UPDATE search_traffic SET
                        source_category = ?, source_provider = ?, source_product = ?,
                        detection_method = ? WHERE id = ?
                    """)) {
                for (LegacySource record : records) {
                    // Each legacy row's structured fields and detection method are derived only
                    // from its stored engine value.
                    TrafficSourceMatch source =
                            TrafficSourceRegistry.classifyLegacyEngine(record.engine);
                    update.setString(1, source.sourceCategory());
                    update.setString(2, source.sourceProvider());
                    update.setString(3, source.sourceProduct());
                    update.setString(4, source.detectionMethod());
                    update.setString(5, record.id);
                    update.addBatch();
                }
                update.executeBatch();
            }
            // Returns how many rows were selected and submitted for update.
            return (long) records.size();
        });
    }

    /**
     * With byDate set, the date column leads both the SELECT and the GROUP BY, shifting every
     * later column index by one.
     */
    private List<SourceAggregate> sourceAggregates(
            LocalDate from, LocalDate to, TrafficSourceQuery query, boolean byDate) {
        // The SQL filter only narrows the candidate rows; query.matches on the normalized record
        // makes the final decision.
        SourceFilter sourceFilter = SourceFilter.forQuery(query);
        String dimensions = (byDate ? "date, " : "")
                + "engine, source_category, source_provider, source_product";
        String sql = "SELECT " + dimensions + ", sum(visits) AS total "
                + "FROM search_traffic WHERE date >= ? AND date <= ?"
                + sourceFilter.sql + " GROUP BY " + dimensions;
        return database.read(connection -> {
            List<SourceAggregate> aggregates = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bindRange(statement, from, to);
                sourceFilter.bind(statement, 3);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        int index = 1;
                        String date = byDate ? result.getString(index++) : null;
                        SearchTrafficRecord record = new SearchTrafficRecord();
                        record.setEngine(result.getString(index++));
                        record.setSourceCategory(result.getString(index++));
                        record.setSourceProvider(result.getString(index++));
                        record.setSourceProduct(result.getString(index++));
                        // Each row is normalized before query.matches and sourceKey see it, so
                        // both work on the normalized source fields.
                        normalizeReadRecord(record);
                        // index now points at the total column: 5 without a date, 6 with one.
                        long visits = result.getLong(index);
                        if (query.matches(record)) {
                            // Source aggregates carry no page path.
                            aggregates.add(new SourceAggregate(date, null, record, visits));
                        }
                    }
                }
            }
            return aggregates;
        });
    }

    private List<SourceAggregate> landingPageAggregates(
            LocalDate from, LocalDate to, TrafficSourceQuery query, int limit) {
        SourceFilter sourceFilter = SourceFilter.forQuery(query);
        // The MATERIALIZED CTE evaluates the filtered rows once and feeds both the page ranking
        // and the per-source breakdown. top_pages keeps the limit highest-traffic pages, and the
        // join drops rows of all other pages. Because the filter fragment sits inside the CTE's
        // WHERE clause, its parameters bind after the two dates and before LIMIT.
        String sql = """
                WITH matching AS MATERIALIZED (
                    SELECT page_path, engine, source_category, source_provider, source_product, visits
                    FROM search_traffic
                    WHERE date >= ? AND date <= ? AND page_path IS NOT NULL
                """ + sourceFilter.sql
                + """
                ), top_pages AS (
                    SELECT page_path, sum(visits) AS page_total
                    FROM matching
                    GROUP BY page_path
                    ORDER BY page_total DESC, page_path ASC
                    LIMIT ?
                )
                SELECT matching.page_path, matching.engine, matching.source_category,
                    matching.source_provider, matching.source_product, sum(matching.visits) AS total
                FROM matching
                JOIN top_pages ON top_pages.page_path = matching.page_path
                GROUP BY matching.page_path, matching.engine, matching.source_category,
                    matching.source_provider, matching.source_product
                ORDER BY top_pages.page_total DESC, matching.page_path ASC, total DESC,
                    matching.source_category ASC, matching.source_provider ASC,
                    matching.source_product ASC
                """;
        return database.read(connection -> {
            List<SourceAggregate> aggregates = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bindRange(statement, from, to);
                // bind returns the next free index, which receives the limit. For example, with no
                // source filter it is 3, and with a single category filter and no legacy engines
                // it is 4.
                int index = sourceFilter.bind(statement, 3);
                statement.setInt(index, limit);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        SearchTrafficRecord record = new SearchTrafficRecord();
                        record.setEngine(result.getString(2));
                        record.setSourceCategory(result.getString(3));
                        record.setSourceProvider(result.getString(4));
                        record.setSourceProduct(result.getString(5));
                        normalizeReadRecord(record);
                        if (query.matches(record)) {
                            aggregates.add(new SourceAggregate(
                                    null, result.getString(1), record, result.getLong(6)));
                        }
                    }
                }
            }
            return aggregates;
        });
    }

    /**
     * Totals rows with non-null engines over the inclusive range, ordered by total descending and
     * then by engine name.
     */
    private static List<SearchTrafficStats.EngineTotal> engineTotals(
            Connection connection, LocalDate from, LocalDate to) throws SQLException {
        List<SearchTrafficStats.EngineTotal> totals = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT engine, sum(visits) AS total FROM search_traffic
                WHERE date >= ? AND date <= ? AND engine IS NOT NULL
                GROUP BY engine ORDER BY total DESC, engine ASC
                """)) {
            bindRange(statement, from, to);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    totals.add(new SearchTrafficStats.EngineTotal(
                            result.getString(1), result.getLong(2)));
                }
            }
        }
        return totals;
    }

    /**
     * Sorts by count descending only. Stream.sorted is stable for ordered streams, so ties keep
     * the LinkedHashMap insertion order.
     */
    private static List<TrafficSourceStats.SourceTotal> sourceTotals(Map<SourceKey, Long> totals) {
        return totals.entrySet().stream()
                .map(entry -> new TrafficSourceStats.SourceTotal(
                        entry.getKey().category(), entry.getKey().provider(),
                        entry.getKey().product(), entry.getValue()))
                .sorted(Comparator.comparingLong(
                        TrafficSourceStats.SourceTotal::getCount).reversed())
                .toList();
    }

    /**
     * "category" keeps only the category, so providers and products merge together. Any other
     * value, null included, keeps all three fields.
     */
    private static SourceKey sourceKey(SearchTrafficRecord record, String groupBy) {
        if ("category".equals(groupBy)) {
            return new SourceKey(record.getSourceCategory(), null, null);
        }
        return new SourceKey(
                record.getSourceCategory(), record.getSourceProvider(), record.getSourceProduct());
    }

    /**
     * Mutates the record in place. A missing id is built as date|engine|pagePath, for example
     * "<date>|e1|/p". A null part appears as the text "null", because Java string concatenation
     * renders null that way.
     */
    private static void prepare(SearchTrafficRecord record) {
        TrafficSourceRegistry.normalizeRecord(record);
        if (record.getId() == null) {
            record.setId(record.getDate() + "|" + record.getEngine() + "|" + record.getPagePath());
        }
    }

    /**
     * Parameter positions must match the column order in UPSERT_SQL. Null impressions or average
     * position are bound as SQL NULL with the matching type.
     */
    private static void bind(PreparedStatement statement, SearchTrafficRecord record)
            throws SQLException {
        statement.setString(1, record.getId());
        statement.setString(2, record.getDate());
        statement.setString(3, record.getEngine());
        statement.setString(4, record.getPagePath());
        statement.setString(5, record.getSource());
        statement.setString(6, record.getSourceCategory());
        statement.setString(7, record.getSourceProvider());
        statement.setString(8, record.getSourceProduct());
        statement.setString(9, record.getDetectionMethod());
        statement.setLong(10, record.getVisits());
        if (record.getImpressions() == null) {
            statement.setNull(11, Types.BIGINT);
        } else {
            statement.setLong(11, record.getImpressions());
        }
        if (record.getAvgPosition() == null) {
            statement.setNull(12, Types.DOUBLE);
        } else {
            statement.setDouble(12, record.getAvgPosition());
        }
    }

    private static SearchTrafficRecord readRecord(ResultSet result, boolean normalize)
            throws SQLException {
        SearchTrafficRecord record = new SearchTrafficRecord();
        record.setId(result.getString("id"));
        record.setDate(result.getString("date"));
        record.setEngine(result.getString("engine"));
        record.setPagePath(result.getString("page_path"));
        record.setSource(result.getString("source"));
        record.setSourceCategory(result.getString("source_category"));
        record.setSourceProvider(result.getString("source_provider"));
        record.setSourceProduct(result.getString("source_product"));
        record.setDetectionMethod(result.getString("detection_method"));
        record.setVisits(result.getLong("visits"));
        // getLong returns 0 for a NULL column, so wasNull is what separates a stored 0 from a
        // missing value; the same applies to getDouble below.
        long impressions = result.getLong("impressions");
        record.setImpressions(result.wasNull() ? null : impressions);
        double position = result.getDouble("avg_position");
        record.setAvgPosition(result.wasNull() ? null : position);
        if (normalize) {
            normalizeReadRecord(record);
        }
        return record;
    }

    /**
     * All read paths normalize through this one method.
     */
    private static void normalizeReadRecord(SearchTrafficRecord record) {
        TrafficSourceRegistry.normalizeRecord(record);
    }

    /**
     * Always fills placeholders 1 and 2, so every query using it must place the date bounds first.
     */
    private static void bindRange(PreparedStatement statement, LocalDate from, LocalDate to)
            throws SQLException {
        statement.setString(1, from.toString());
        statement.setString(2, to.toString());
    }

    /**
     * Record equality compares all three components, nulls included, which lets the maps merge
     * counts by key.
     */
    private record SourceKey(String category, String provider, String product) {
    }

    private record SourceAggregate(String date, String pagePath, SearchTrafficRecord record, long visits) {
    }

    private record LegacySource(String id, String engine) {
    }

    /**
     * Holds an SQL fragment that starts with " AND " (or is empty), plus its parameters in
     * placeholder order.
     */
    private record SourceFilter(String sql, List<String> parameters) {
        static SourceFilter forQuery(TrafficSourceQuery query) {
            // Without source filters the fragment is empty and nothing is bound, so every row in
            // the date range is a candidate.
            if (!query.hasSourceFilters()) {
                return new SourceFilter("", List.of());
            }
            // In this branch, structured rows must have category "unknown". Rows without
            // source_product pass when their engine is null, empty, or not among the known legacy
            // engines. The parameter list is "unknown" first, then the engines, matching
            // placeholder order.
            if (TrafficSourceRegistry.requiresLegacyFullScan(query)) {
                List<String> knownEngines = TrafficSourceRegistry.knownLegacyEngines();
                String placeholders = String.join(",", Collections.nCopies(knownEngines.size(), "?"));
                List<String> parameters = new ArrayList<>();
                parameters.add("unknown");
                parameters.addAll(knownEngines);
                return new SourceFilter(
                        " AND ((source_product IS NOT NULL AND source_category = ?)"
                                + " OR (source_product IS NULL AND (engine IS NULL OR engine = ''"
                                + " OR engine NOT IN (" + placeholders + "))))",
                        parameters);
            }

            List<String> structured = new ArrayList<>();
            List<String> parameters = new ArrayList<>();
            // Null or blank query fields add no condition.
            if (query.category() != null && !query.category().isBlank()) {
                structured.add("source_category = ?");
                parameters.add(query.category());
            }
            if (query.provider() != null && !query.provider().isBlank()) {
                structured.add("source_provider = ?");
                parameters.add(query.provider());
            }
            if (query.sourceProduct() != null && !query.sourceProduct().isBlank()) {
                structured.add("source_product = ?");
                parameters.add(query.sourceProduct());
            }
            List<String> legacy = TrafficSourceRegistry.legacyEnginesFor(query);
            // Structured rows must match every supplied field. For example, category c with
            // provider p gives "(source_product IS NOT NULL AND source_category = ? AND
            // source_provider = ?)".
            String structuredSql = "(source_product IS NOT NULL AND " + String.join(" AND ", structured) + ")";
            if (legacy.isEmpty()) {
                return new SourceFilter(" AND " + structuredSql, parameters);
            }
            // Rows without source_product are matched by engine against legacyEnginesFor. Those
            // engine parameters are appended after the structured ones, mirroring placeholder
            // order.
            String placeholders = String.join(",", Collections.nCopies(legacy.size(), "?"));
            List<String> all = new ArrayList<>(parameters);
            all.addAll(legacy);
            return new SourceFilter(
                    " AND (" + structuredSql
                            + " OR (source_product IS NULL AND engine IN (" + placeholders + ")))",
                    all);
        }

        /**
         * Binds the parameters from startIndex onward and returns the next unused index, so
         * callers can continue binding after the fragment.
         */
        int bind(PreparedStatement statement, int startIndex) throws SQLException {
            int index = startIndex;
            for (String parameter : parameters) {
                statement.setString(index++, parameter);
            }
            return index;
        }
    }

    /**
     * On an id conflict, visits are summed and the other columns are overwritten, with impressions
     * possibly set to NULL. detection_method keeps whichever value ranks higher: click_id 4,
     * paid_utm 3, referer 2, legacy 1, anything else 0, with ties keeping the stored value. For
     * example, stored referer with incoming legacy keeps referer, while stored legacy with
     * incoming click_id takes click_id. The source columns are overwritten even when the stored
     * method is kept.
     */
    private static final String UPSERT_SQL = """
            INSERT INTO search_traffic(
                id, date, engine, page_path, source, source_category, source_provider,
                source_product, detection_method, visits, impressions, avg_position
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                date = excluded.date,
                engine = excluded.engine,
                page_path = excluded.page_path,
                source = excluded.source,
                source_category = excluded.source_category,
                source_provider = excluded.source_provider,
                source_product = excluded.source_product,
                detection_method = CASE
                    WHEN (CASE search_traffic.detection_method
                        WHEN 'click_id' THEN 4 WHEN 'paid_utm' THEN 3
                        WHEN 'referer' THEN 2 WHEN 'legacy' THEN 1 ELSE 0 END)
                        >=
                        (CASE excluded.detection_method
                        WHEN 'click_id' THEN 4 WHEN 'paid_utm' THEN 3
                        WHEN 'referer' THEN 2 WHEN 'legacy' THEN 1 ELSE 0 END)
                    THEN search_traffic.detection_method
                    ELSE excluded.detection_method
                END,
                visits = search_traffic.visits + excluded.visits,
                impressions = excluded.impressions,
                avg_position = excluded.avg_position
            """;
}
