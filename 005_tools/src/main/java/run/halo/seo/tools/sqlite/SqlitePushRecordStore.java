/*
 * Persists push records in push_records, with one row per record, and push_record_urls, with one
 * row per URL keyed by record id and list position. All access goes through SqliteDatabase. save
 * fills in defaults, upserts the row and replaces its URL rows inside one write transaction.
 * Queries build an optional WHERE clause from engine, status and URL and select newest first. They
 * then fetch the URLs of every returned record with one IN query in the same read transaction.
 * deleteOlderThan and deleteExcess remove at most 1,000 oldest rows per call, while clearAll has
 * no cap.
 */
package run.halo.seo.tools.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

import run.halo.seo.tools.push.PushRecord;
import run.halo.seo.tools.push.PushRecordStore;

@Component
public class SqlitePushRecordStore implements PushRecordStore {

    /**
     * A single cleanup call removes at most this many rows, so more matching rows may remain
     * afterwards.
     */
    static final int CLEANUP_BATCH_SIZE = 1_000;
    /**
     * On an existing id every column except id is overwritten, so saving a record again replaces
     * its stored row.
     */
    private static final String UPSERT_SQL = """
        INSERT INTO push_records(
            id, search_engine, status, http_status_code, request_url, request_body,
            response_body, error_message, pushed_at
        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT(id) DO UPDATE SET
            search_engine = excluded.search_engine,
            status = excluded.status,
            http_status_code = excluded.http_status_code,
            request_url = excluded.request_url,
            request_body = excluded.request_body,
            response_body = excluded.response_body,
            error_message = excluded.error_message,
            pushed_at = excluded.pushed_at
        """;

    private final SqliteDatabase database;

    public SqlitePushRecordStore(SqliteDatabase database) {
        this.database = database;
    }

    @Override
    public void save(PushRecord record) {
        prepareDefaults(record);
        database.writeTransaction(connection -> {
            try (var save = connection.prepareStatement(UPSERT_SQL)) {
                bindRecord(save, record);
                save.executeUpdate();
            }
            try (var delete = connection.prepareStatement(
                "DELETE FROM push_record_urls WHERE push_record_id = ?")) {
                delete.setString(1, record.getId());
                delete.executeUpdate();
            }
            try (var insert = connection.prepareStatement("""
                INSERT INTO push_record_urls(push_record_id, ordinal, url) VALUES (?, ?, ?)
                """)) {
                var urls = record.getUrls() == null ? List.<String>of() : record.getUrls();
                for (int index = 0; index < urls.size(); index++) {
                    insert.setString(1, record.getId());
                    insert.setInt(2, index);
                    insert.setString(3, urls.get(index));
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            return null;
        });
    }

    @Override
    public List<PushRecord> listAll() {
        return listMatching(Filter.none());
    }

    @Override
    public List<PushRecord> listByEngine(String searchEngine) {
        return listMatching(filter(searchEngine, null, null));
    }

    @Override
    public List<PushRecord> listByUrl(String url) {
        return listMatching(filter(null, null, url));
    }

    @Override
    public List<PushRecord> listByStatus(PushRecord.Status status) {
        return listMatching(filter(null, status, null));
    }

    @Override
    public PushRecordStore.Page<PushRecord> listPage(int page, int size) {
        return listPage(null, null, null, page, size);
    }

    @Override
    public List<PushRecord> listPagedByEngine(String searchEngine, int page, int size) {
        return listPage(searchEngine, null, null, page, size).items();
    }

    @Override
    public PushRecordStore.Page<PushRecord> listPage(String searchEngine, PushRecord.Status status,
        String url, int page, int size) {
        int safePage = Math.max(page, 0);
        int safeSize = Math.max(size, 1);
        var filter = filter(searchEngine, status, url);
        return database.readTransaction(connection -> {
            // Fetch one extra row to tell whether a further page exists.
            var records = selectRecords(
                connection, filter, safeSize + 1, (long) safePage * safeSize);
            boolean hasNext = records.size() > safeSize;
            var items = hasNext ? new ArrayList<>(records.subList(0, safeSize)) : records;
            return new PushRecordStore.Page<>(items, hasNext);
        });
    }

    @Override
    public long count() {
        return count(null, null, null);
    }

    @Override
    public long countByEngine(String searchEngine) {
        return count(searchEngine, null, null);
    }

    @Override
    public long count(String searchEngine, PushRecord.Status status, String url) {
        var filter = filter(searchEngine, status, url);
        // A single count statement, so the plain read path is used without a transaction.
        return database.read(connection -> count(connection, filter));
    }

    @Override
    public void deleteOlderThan(Instant cutoff) {
        database.writeTransaction(connection -> {
            try (var statement = connection.prepareStatement("""
                DELETE FROM push_records WHERE id IN (
                    SELECT id FROM push_records WHERE pushed_at < ?
                    ORDER BY pushed_at ASC, id ASC LIMIT ?
                )
                """)) {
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
            long total = count(connection, Filter.none());
            long deleteCount = Math.min(
                Math.max(total - Math.max(keepCount, 0), 0), CLEANUP_BATCH_SIZE);
            if (deleteCount > 0) {
                deleteOldest(connection, deleteCount);
            }
            return null;
        });
    }

    @Override
    public PushRecord findById(String id) {
        return database.readTransaction(connection -> {
            var filter = new Filter(" WHERE p.id = ?", List.<Object>of(id));
            var records = selectRecords(connection, filter, 1, 0L);
            return records.isEmpty() ? null : records.getFirst();
        });
    }

    @Override
    public void deleteById(String id) {
        database.writeTransaction(connection -> {
            try (var statement = connection.prepareStatement(
                "DELETE FROM push_records WHERE id = ?")) {
                statement.setString(1, id);
                statement.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public void clearAll() {
        database.writeTransaction(connection -> {
            // Long.MAX_VALUE as the LIMIT removes every row in one statement.
            deleteOldest(connection, Long.MAX_VALUE);
            return null;
        });
    }

    private List<PushRecord> listMatching(Filter filter) {
        return database.readTransaction(connection -> selectRecords(connection, filter, null, 0L));
    }

    /**
     * The id acts as a tiebreak when pushed_at is equal, which keeps paging order stable. A null
     * limit omits LIMIT and OFFSET entirely. Filter parameters are bound first, and then the limit
     * and offset.
     */
    private static List<PushRecord> selectRecords(Connection connection, Filter filter,
        Integer limit, long offset) throws SQLException {
        String sql = "SELECT p.* FROM push_records p" + filter.clause
            + " ORDER BY p.pushed_at DESC, p.id DESC"
            + (limit == null ? "" : " LIMIT ? OFFSET ?");
        var records = new ArrayList<PushRecord>();
        try (var statement = connection.prepareStatement(sql)) {
            // bind returns the next free parameter index, which is where the limit goes.
            int index = filter.bind(statement, 1);
            if (limit != null) {
                statement.setInt(index++, limit);
                statement.setLong(index, offset);
            }
            try (var result = statement.executeQuery()) {
                while (result.next()) {
                    records.add(readRecord(result));
                }
            }
        }
        loadUrls(connection, records);
        return records;
    }

    /**
     * Builds one placeholder per record; for example, three records give "?,?,?". Rows are ordered
     * by ordinal, so each record's URLs are appended in the order they were saved.
     */
    private static void loadUrls(Connection connection, List<PushRecord> records)
        throws SQLException {
        if (records.isEmpty()) {
            return;
        }
        var byId = new LinkedHashMap<String, PushRecord>();
        records.forEach(record -> byId.put(record.getId(), record));
        String placeholders = String.join(",", Collections.nCopies(records.size(), "?"));
        try (var statement = connection.prepareStatement("""
            SELECT push_record_id, url FROM push_record_urls
            WHERE push_record_id IN (
            """ + placeholders + ") ORDER BY push_record_id, ordinal")) {
            int index = 1;
            for (var record : records) {
                statement.setString(index++, record.getId());
            }
            try (var result = statement.executeQuery()) {
                while (result.next()) {
                    // Rows are matched back to records by id through byId; a row whose id is not
                    // among the records is skipped.
                    var record = byId.get(result.getString(1));
                    if (record != null) {
                        record.getUrls().add(result.getString(2));
                    }
                }
            }
        }
    }

    private static long count(Connection connection, Filter filter) throws SQLException {
        try (var statement = connection.prepareStatement(
            "SELECT count(*) FROM push_records p" + filter.clause)) {
            filter.bind(statement, 1);
            try (var result = statement.executeQuery()) {
                return result.next() ? result.getLong(1) : 0L;
            }
        }
    }

    private static void deleteOldest(Connection connection, long limit) throws SQLException {
        try (var statement = connection.prepareStatement("""
            DELETE FROM push_records WHERE id IN (
                SELECT id FROM push_records ORDER BY pushed_at ASC, id ASC LIMIT ?
            )
            """)) {
            statement.setLong(1, limit);
            statement.executeUpdate();
        }
    }

    /**
     * A null or blank engine or URL and a null status add no condition. Status is matched by its
     * enum name. The URL test uses EXISTS, so a record listing that URL matches once no matter how
     * many URLs it has. With all three set, the clause is " WHERE p.search_engine = ? AND p.status
     * = ? AND EXISTS (...)" with parameters in the same order.
     */
    private static Filter filter(String engine, PushRecord.Status status, String url) {
        var clauses = new ArrayList<String>();
        var parameters = new ArrayList<Object>();
        if (engine != null && !engine.isBlank()) {
            clauses.add("p.search_engine = ?");
            parameters.add(engine);
        }
        if (status != null) {
            clauses.add("p.status = ?");
            parameters.add(status.name());
        }
        if (url != null && !url.isBlank()) {
            clauses.add("""
                EXISTS (SELECT 1 FROM push_record_urls u
                    WHERE u.push_record_id = p.id AND u.url = ?)""");
            parameters.add(url);
        }
        return clauses.isEmpty()
            ? Filter.none()
            : new Filter(" WHERE " + String.join(" AND ", clauses), parameters);
    }

    /**
     * Gives a missing id a random UUID, a missing pushedAt the current time, and missing URLs an
     * empty mutable list.
     */
    private static void prepareDefaults(PushRecord record) {
        if (record.getId() == null) {
            record.setId(UUID.randomUUID().toString());
        }
        if (record.getPushedAt() == null) {
            record.setPushedAt(Instant.now());
        }
        if (record.getUrls() == null) {
            record.setUrls(new ArrayList<>());
        }
    }

    private static void bindRecord(PreparedStatement statement, PushRecord record)
        throws SQLException {
        statement.setString(1, record.getId());
        statement.setString(2, record.getSearchEngine());
        statement.setString(3, record.getStatus() == null ? null : record.getStatus().name());
        if (record.getHttpStatusCode() == null) {
            statement.setNull(4, java.sql.Types.INTEGER);
        } else {
            statement.setInt(4, record.getHttpStatusCode());
        }
        statement.setString(5, record.getRequestUrl());
        statement.setString(6, record.getRequestBody());
        statement.setString(7, record.getResponseBody());
        statement.setString(8, record.getErrorMessage());
        statement.setString(9, SqliteTimestamp.format(record.getPushedAt()));
    }

    /**
     * The stored status must be a valid enum name, or valueOf throws. pushed_at must be text that
     * Instant.parse accepts. URLs start as an empty list that loadUrls fills afterwards.
     */
    private static PushRecord readRecord(ResultSet result) throws SQLException {
        var record = new PushRecord();
        record.setId(result.getString("id"));
        record.setSearchEngine(result.getString("search_engine"));
        var status = result.getString("status");
        record.setStatus(status == null ? null : PushRecord.Status.valueOf(status));
        // getInt returns 0 for SQL NULL, so wasNull is what separates a missing code from a real
        // 0.
        int httpStatus = result.getInt("http_status_code");
        record.setHttpStatusCode(result.wasNull() ? null : httpStatus);
        record.setRequestUrl(result.getString("request_url"));
        record.setRequestBody(result.getString("request_body"));
        record.setResponseBody(result.getString("response_body"));
        record.setErrorMessage(result.getString("error_message"));
        record.setPushedAt(Instant.parse(result.getString("pushed_at")));
        record.setUrls(new ArrayList<>());
        return record;
    }

    /**
     * The clause is either empty or starts with a space, so it can be appended directly after
     * "push_records p".
     */
    private record Filter(String clause, List<Object> parameters) {
        static Filter none() {
            return new Filter("", List.of());
        }

        int bind(PreparedStatement statement, int startIndex) throws SQLException {
            int index = startIndex;
            for (var parameter : parameters) {
                statement.setObject(index++, parameter);
            }
            return index;
        }
    }
}
