package run.halo.seo.tools.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

final class SqliteSchema {

    static final int CURRENT_VERSION = 1;

    /**
     * Value stored under the migration_state key once the layout is built.
     */
    static final String COMPLETE_STATE = "COMPLETE";

    private SqliteSchema() {
    }

    /**
     * Precondition: none of the tables exist yet, since no CREATE uses IF NOT EXISTS; on an
     * existing layout the first statement fails and the whole transaction is rolled back.
     */
    static void create(Connection connection) throws SQLException {
        var previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            createTables(connection);
            createIndexes(connection);
            markComplete(connection);
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        } finally {
            // Restored after both commit and rollback, so the caller's connection keeps its
            // earlier mode.
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * Called by create inside its transaction; run alone with auto-commit on, each statement
     * commits on its own.
     */
    static void createTables(Connection connection) throws SQLException {
        try (var statement = connection.createStatement()) {
            statement.execute("""
                CREATE TABLE storage_metadata (
                    key TEXT PRIMARY KEY,
                    value TEXT NOT NULL
                )
                """);
            // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
            statement.execute("""
                CREATE TABLE migration_skips (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    collection_name TEXT NOT NULL,
                    source_identity TEXT,
                    business_id TEXT,
                    reason TEXT NOT NULL
                )
                """);
            // Time columns are TEXT; ordering by them is chronological only if every row uses one
            // fixed-width format, such as the one SqliteTimestamp produces.
            statement.execute("""
                CREATE TABLE crawl_records (
                    id TEXT PRIMARY KEY,
                    page_path TEXT,
                    spider_vendor TEXT,
                    user_agent TEXT,
                    response_time_ms INTEGER NOT NULL,
                    content_size INTEGER NOT NULL,
                    status_code INTEGER NOT NULL,
                    crawled_at TEXT NOT NULL
                )
                """);
            statement.execute("""
                CREATE TABLE search_traffic (
                    id TEXT PRIMARY KEY,
                    date TEXT NOT NULL,
                    engine TEXT,
                    page_path TEXT,
                    source TEXT,
                    source_category TEXT,
                    source_provider TEXT,
                    source_product TEXT,
                    detection_method TEXT,
                    visits INTEGER NOT NULL,
                    impressions INTEGER,
                    avg_position REAL
                )
                """);
            statement.execute("""
                CREATE TABLE push_records (
                    id TEXT PRIMARY KEY,
                    search_engine TEXT,
                    status TEXT,
                    http_status_code INTEGER,
                    request_url TEXT,
                    request_body TEXT,
                    response_body TEXT,
                    error_message TEXT,
                    pushed_at TEXT NOT NULL
                )
                """);
            // Child rows are keyed by parent id plus position; ON DELETE CASCADE removes them with
            // their push record, but SQLite enforces it only when foreign_keys is enabled on the
            // connection.
            statement.execute("""
                CREATE TABLE push_record_urls (
                    push_record_id TEXT NOT NULL,
                    ordinal INTEGER NOT NULL,
                    url TEXT,
                    PRIMARY KEY (push_record_id, ordinal),
                    FOREIGN KEY (push_record_id) REFERENCES push_records(id) ON DELETE CASCADE
                )
                """);
        }
    }

    /**
     * Most indexes put id after the sort column, so ordered scans by time or response time also
     * break ties by id. Vendor, status and combined variants place those equality columns first.
     */
    static void createIndexes(Connection connection) throws SQLException {
        try (var statement = connection.createStatement()) {
            statement.execute(
                "CREATE INDEX idx_crawl_time ON crawl_records(crawled_at, id)");
            statement.execute("""
                CREATE INDEX idx_crawl_vendor_time
                ON crawl_records(spider_vendor, crawled_at, id)
                """);
            statement.execute("""
                CREATE INDEX idx_crawl_status_time
                ON crawl_records(status_code, crawled_at, id)
                """);
            statement.execute("""
                CREATE INDEX idx_crawl_vendor_status_time
                ON crawl_records(spider_vendor, status_code, crawled_at, id)
                """);
            statement.execute("""
                CREATE INDEX idx_crawl_response_time
                ON crawl_records(response_time_ms, id)
                """);
            statement.execute("""
                CREATE INDEX idx_crawl_vendor_response
                ON crawl_records(spider_vendor, response_time_ms, id)
                """);
            statement.execute("""
                CREATE INDEX idx_crawl_status_response
                ON crawl_records(status_code, response_time_ms, id)
                """);
            statement.execute("""
                CREATE INDEX idx_crawl_vendor_status_response
                ON crawl_records(spider_vendor, status_code, response_time_ms, id)
                """);
            // Traffic indexes put the filter column first and date after it; this one also carries
            // engine and visits.
            statement.execute(
                "CREATE INDEX idx_traffic_date ON search_traffic(date, engine, visits)\n");
            statement.execute(
                "CREATE INDEX idx_traffic_engine_date ON search_traffic(engine, date)\n");
            statement.execute(
                "CREATE INDEX idx_traffic_category_date ON search_traffic(source_category, date)\n");
            statement.execute(
                "CREATE INDEX idx_traffic_provider_date ON search_traffic(source_provider, date)\n");
            statement.execute(
                "CREATE INDEX idx_traffic_product_date ON search_traffic(source_product, date)\n");
            statement.execute(
                "CREATE INDEX idx_push_time ON push_records(pushed_at, id)");
            statement.execute("""
                CREATE INDEX idx_push_engine_time
                ON push_records(search_engine, pushed_at, id)
                """);
            statement.execute("""
                CREATE INDEX idx_push_status_time
                ON push_records(status, pushed_at, id)
                """);
            statement.execute("""
                CREATE INDEX idx_push_engine_status_time
                ON push_records(search_engine, status, pushed_at, id)
                """);
            // url comes first so rows can be found by URL and mapped back to their push record.
            statement.execute(
                "CREATE INDEX idx_push_url ON push_record_urls(url, push_record_id)\n");
        }
    }

    /**
     * Runs inside create's transaction, so both marks commit or roll back with the tables; a
     * second call fails on the storage_metadata primary key.
     */
    static void markComplete(Connection connection) throws SQLException {
        try (var statement = connection.createStatement()) {
            statement.execute("PRAGMA user_version = " + CURRENT_VERSION);
        }
        try (var metadata = connection.prepareStatement(
            "INSERT INTO storage_metadata(key, value) VALUES ('migration_state', ?)")) {
            metadata.setString(1, COMPLETE_STATE);
            metadata.executeUpdate();
        }
    }
}
