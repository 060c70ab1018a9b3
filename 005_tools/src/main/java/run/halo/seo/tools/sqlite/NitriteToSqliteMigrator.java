/*
 * Copies the legacy Nitrite collections for crawl records, search traffic and push records into a
 * new SQLite database, but only when the target file is missing or empty. migrateIfRequired builds
 * the whole database in a sibling temporary file inside one transaction, moves it over the target,
 * and then archives or deletes the recognized legacy files. Each collection migrator scans
 * documents and converts fields through the required/optional helpers. Row-level failures go
 * through skipOrThrow: bad data is logged into migration_skips, while other SQL failures abort the
 * run. A MigrationCount per collection is checked once after its scan and again against the
 * written tables before commit.
 */
package run.halo.seo.tools.sqlite;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.sqlite.SQLiteException;

/**
 * Static-only utility with a private constructor; all state lives in locals and the per-collection
 * MigrationCount objects.
 */
@Slf4j
final class NitriteToSqliteMigrator {

    /**
     * Appended to the full file name, so a target named x.db is built as x.db.migrating next to
     * it, with x.db.migrating-journal as its rollback journal.
     */
    private static final String TEMP_SUFFIX = ".migrating";

    private NitriteToSqliteMigrator() {
    }

    /**
     * A non-empty regular file at sqlitePath counts as already migrated, and nothing else happens.
     * A zero-byte file is treated as absent and gets replaced. Any failure leaves no temporary
     * file behind and surfaces as a SqliteStorageException.
     */
    static void migrateIfRequired(Path sqlitePath) {
        if (isNonEmptyRegularFile(sqlitePath)) {
            return;
        }

        Path pluginDirectory = sqlitePath.getParent();
        Path temporary = sqlitePath.resolveSibling(sqlitePath.getFileName() + TEMP_SUFFIX);
        // Clears leftovers of an interrupted earlier run, so the new database starts empty instead
        // of inheriting rows or a stale journal.
        deleteTemporary(temporary);

        // When the result is empty, the method returns before any file is created and before any
        // cleanup runs.
        Optional<LegacyNitriteReader> source = LegacyNitriteReader.open(pluginDirectory);
        if (source.isEmpty()) {
            return;
        }

        // This is decided while the reader is still open but used only after it is closed, so
        // legacy files are never moved or deleted while being read.
        boolean rootLiveReadable;
        try (LegacyNitriteReader reader = source.orElseThrow()) {
            Path legacySource = reader.source();
            log.info("Migrating legacy SEO Tools data from {} to SQLite", legacySource);
            migrate(reader, temporary);
            // migrate has already committed and closed its connection at this point, so the target
            // path only ever receives a finished, verified database.
            moveReplacing(temporary, sqlitePath);
            // The live file is archived only if the reader could read it and it was the root
            // seo-tools.nitrite file; otherwise cleanup deletes it.
            rootLiveReadable = reader.liveReadable()
                && legacySource.equals(pluginDirectory.resolve("seo-tools.nitrite"));
        } catch (Exception e) {
            // The temporary file is removed on every failure, including a failed move;
            // SqliteStorageException passes through unchanged and anything else is wrapped once.
            deleteTemporary(temporary);
            if (e instanceof SqliteStorageException storageException) {
                throw storageException;
            }
            throw new SqliteStorageException("Nitrite to SQLite migration failed", e);
        }

        // Runs only after a successful move; cleanup logs its own failures and does not throw, so
        // the migration still counts as done.
        cleanupLegacySiblings(pluginDirectory, rootLiveReadable);
        log.info("Legacy SEO Tools data migration completed at {}", sqlitePath);
    }

    /**
     * Autocommit is off, so tables, rows, skip records, indexes and the completion marker form one
     * transaction. Any SQLException or RuntimeException, including the SqliteStorageException
     * thrown from scan callbacks, rolls everything back and is rethrown to the caller.
     */
    private static void migrate(LegacyNitriteReader reader, Path target) throws SQLException {
        String url = "jdbc:sqlite:" + target.toAbsolutePath().normalize();
        try (Connection connection = DriverManager.getConnection(url)) {
            configureMigrationConnection(connection);
            connection.setAutoCommit(false);
            try {
                SqliteSchema.createTables(connection);

                MigrationCount crawl = migrateCrawl(reader, connection);
                MigrationCount traffic = migrateTraffic(reader, connection);
                MigrationCount push = migratePush(reader, connection);

                // Order matters: all rows first, then indexes and the completion marker, then
                // verification. The marker is part of the same transaction, so it persists only if
                // both verification steps pass and commit succeeds.
                SqliteSchema.createIndexes(connection);
                SqliteSchema.markComplete(connection);
                verifyCounts(connection, crawl, traffic, push);
                verifyDatabase(connection);
                connection.commit();
                logCounts(crawl, traffic, push);
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        }
    }

    /**
     * The expected total comes from reader.count before scanning. Each document becomes one row. A
     * missing or blank id or crawledAt, an unparseable instant, or a missing or non-numeric size,
     * time or status throws inside the try and turns into a skip. Every parameter index is set for
     * each row, so no value carries over from the previous document.
     */
    private static MigrationCount migrateCrawl(LegacyNitriteReader reader, Connection connection) throws SQLException {
        MigrationCount count = new MigrationCount("crawl-records", reader.count("crawl-records"));
        try (PreparedStatement insert = connection.prepareStatement("""
            INSERT INTO crawl_records(
                id, page_path, spider_vendor, user_agent, response_time_ms,
                content_size, status_code, crawled_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """)) {
            reader.scan("crawl-records", (document, ordinal) -> {
                count.scanned++;
                try {
                    String id = requiredString(document, "id");
                    String crawledAt = requiredInstant(document, "crawledAt");
                    insert.setString(1, id);
                    setNullableString(insert, 2, valueAsString(document.get("pagePath")));
                    setNullableString(insert, 3, valueAsString(document.get("spiderVendor")));
                    setNullableString(insert, 4, valueAsString(document.get("userAgent")));
                    insert.setLong(5, requiredLong(document, "responseTimeMs"));
                    insert.setLong(6, requiredLong(document, "contentSize"));
                    insert.setInt(7, requiredInt(document, "statusCode"));
                    insert.setString(8, crawledAt);
                    insert.executeUpdate();
                    count.inserted++;
                } catch (Exception e) {
                    skipOrThrow(connection, count, document, ordinal, e);
                }
            });
        }
        // Confirms that every counted source document was either inserted or skipped.
        count.verifyScan();
        return count;
    }

    private static MigrationCount migrateTraffic(LegacyNitriteReader reader, Connection connection)
        throws SQLException {
        // The aggregate is the sum of visits over inserted rows; verifyCounts later compares it
        // with the visits actually stored in search_traffic.
        MigrationCount count = new MigrationCount("search-traffic", reader.count("search-traffic"));
        try (PreparedStatement insert = connection.prepareStatement("""
            INSERT INTO search_traffic(
                id, date, engine, page_path, source, source_category, source_provider,
                source_product, detection_method, visits, impressions, avg_position
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """)) {
            reader.scan("search-traffic", (document, ordinal) -> {
                count.scanned++;
                try {
                    // The date is read first because a bad date skips the document before any
                    // parameter is bound.
                    String date = requiredDate(document, "date");
                    String engine = valueAsString(document.get("engine"));
                    String pagePath = valueAsString(document.get("pagePath"));
                    String id = valueAsString(document.get("id"));
                    // Records without an id get one derived from date, engine and page path
                    if (id == null || id.isBlank()) {
                        if (engine == null || pagePath == null) {
                            throw new IllegalArgumentException(
                                "Missing id and deterministic ID fields");
                        }
                        // A derived id has the form "<date>|<engine>|<pagePath>", using the
                        // normalized date string. Two documents with the same three values
                        // therefore get the same id.
                        id = date + "|" + engine + "|" + pagePath;
                    }
                    insert.setString(1, id);
                    insert.setString(2, date);
                    setNullableString(insert, 3, engine);
                    setNullableString(insert, 4, pagePath);
                    setNullableString(insert, 5, valueAsString(document.get("source")));
                    setNullableString(insert, 6, valueAsString(document.get("sourceCategory")));
                    setNullableString(insert, 7, valueAsString(document.get("sourceProvider")));
                    setNullableString(insert, 8, valueAsString(document.get("sourceProduct")));
                    setNullableString(insert, 9, valueAsString(document.get("detectionMethod")));
                    // visits is required, while impressions and avgPosition are bound as SQL NULL
                    // when absent.
                    long visits = requiredLong(document, "visits");
                    insert.setLong(10, visits);
                    setNullableLong(insert, 11, optionalLong(document.get("impressions")));
                    setNullableDouble(insert, 12, optionalDouble(document.get("avgPosition")));
                    insert.executeUpdate();
                    count.inserted++;
                    // Added only after executeUpdate succeeds, so skipped documents never count
                    // towards the expected sum.
                    count.aggregate = count.aggregate.add(BigInteger.valueOf(visits));
                } catch (Exception e) {
                    skipOrThrow(connection, count, document, ordinal, e);
                }
            });
        }
        count.verifyScan();
        return count;
    }

    private static MigrationCount migratePush(LegacyNitriteReader reader, Connection connection)
        throws SQLException {
        // Each document yields one push_records row plus one push_record_urls row per URL. The
        // aggregate counts URL rows so they can be checked against the child table. Only SUCCESS
        // and FAILED are accepted as status; anything else becomes a skip.
        MigrationCount count = new MigrationCount("push-records", reader.count("push-records"));
        try (PreparedStatement insertRecord = connection.prepareStatement("""
            INSERT INTO push_records(
                id, search_engine, status, http_status_code, request_url, request_body,
                response_body, error_message, pushed_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """);
             PreparedStatement insertUrl = connection.prepareStatement("""
                 INSERT INTO push_record_urls(push_record_id, ordinal, url) VALUES (?, ?, ?)
                 """)) {
            reader.scan("push-records", (document, ordinal) -> {
                count.scanned++;
                // Records whether the parent row already exists in the transaction, so that a
                // later constraint failure on a URL row can remove it again.
                boolean parentInserted = false;
                try {
                    String id = requiredString(document, "id");
                    String status = requiredString(document, "status");
                    if (!"SUCCESS".equals(status) && !"FAILED".equals(status)) {
                        throw new IllegalArgumentException("Invalid push status: " + status);
                    }
                    // URLs are converted before the parent insert, so a non-collection urls field
                    // skips the document without writing anything.
                    List<String> urls = urls(document.get("urls"));

                    insertRecord.setString(1, id);
                    setNullableString(insertRecord, 2, valueAsString(document.get("searchEngine")));
                    insertRecord.setString(3, status);
                    setNullableInt(insertRecord, 4, optionalInt(document.get("httpStatusCode")));
                    setNullableString(insertRecord, 5, valueAsString(document.get("requestUrl")));
                    setNullableString(insertRecord, 6, valueAsString(document.get("requestBody")));
                    setNullableString(insertRecord, 7, valueAsString(document.get("responseBody")));
                    setNullableString(insertRecord, 8, valueAsString(document.get("errorMessage")));
                    insertRecord.setString(9, requiredInstant(document, "pushedAt"));
                    insertRecord.executeUpdate();
                    parentInserted = true;

                    // Ordinals are 0-based list positions; a null list element is stored as a NULL
                    // url.
                    for (int index = 0; index < urls.size(); index++) {
                        insertUrl.setString(1, id);
                        insertUrl.setInt(2, index);
                        setNullableString(insertUrl, 3, urls.get(index));
                        insertUrl.executeUpdate();
                    }
                    // inserted and aggregate change only after the parent and all of its URLs are
                    // written.
                    count.inserted++;
                    count.aggregate = count.aggregate.add(BigInteger.valueOf(urls.size()));
                } catch (Exception e) {
                    // Remove the parent row when one of its URLs violated a constraint
                    if (parentInserted && isRowConstraint(e)) {
                        // For non-constraint SQL failures, the parent is left alone because
                        // skipOrThrow aborts the whole transaction anyway.
                        deletePartialPush(connection, valueAsString(document.get("id")));
                    }
                    skipOrThrow(connection, count, document, ordinal, e);
                }
            });
        }
        count.verifyScan();
        return count;
    }

    /**
     * A null id means no parent could have been inserted under that key, so there is nothing to
     * delete. A failure here is wrapped in the unchecked SqliteStorageException, which escapes the
     * scan callback and rolls back the migration in migrate.
     */
    private static void deletePartialPush(Connection connection, String id) {
        if (id == null) {
            return;
        }
        try (PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM push_records WHERE id = ?")) {
            delete.setString(1, id);
            delete.executeUpdate();
        } catch (SQLException e) {
            throw new SqliteStorageException("Failed to roll back a malformed push record", e);
        }
    }

    /**
     * Chooses between skipping and aborting. Parsing and validation errors such as
     * IllegalArgumentException, NumberFormatException or DateTimeParseException are skipped, and
     * so are SQLite constraint violations. Any other SQLException, for example a busy or I/O
     * error, aborts because it is not specific to one document.
     */
    private static void skipOrThrow(Connection connection, MigrationCount count,
        LegacyNitriteReader.LegacyDocument document, long ordinal, Exception failure) {
        if (failure instanceof SQLException && !isRowConstraint(failure)) {
            throw new SqliteStorageException(
                "Systemic SQLite failure while migrating " + count.collection, failure);
        }
        recordSkip(connection, count, document, ordinal, failure);
    }

    private static boolean isRowConstraint(Exception failure) {
        if (failure instanceof SQLiteException sqliteException) {
            // A prefix match accepts the plain constraint code and every extended one, such as
            // SQLITE_CONSTRAINT_PRIMARYKEY or SQLITE_CONSTRAINT_UNIQUE. SQLExceptions of other
            // classes are never treated as constraints.
            return sqliteException.getResultCode().name().startsWith("SQLITE_CONSTRAINT");
        }
        return false;
    }

    /**
     * The source identity falls back to the scan ordinal, so a document without one is still
     * traceable, for example as "7". The reason falls back to the exception's simple class name
     * when there is no message. The skip row is written in the same transaction, so it survives
     * only if the migration commits. skipped is incremented only after the row is written.
     */
    private static void recordSkip(Connection connection, MigrationCount count,
        LegacyNitriteReader.LegacyDocument document, long ordinal, Exception failure) {
        String sourceIdentity = document.sourceIdentity() == null
            ? Long.toString(ordinal)
            : document.sourceIdentity();
        String businessId = valueAsString(document.get("id"));
        String reason = failure.getMessage() == null
            ? failure.getClass().getSimpleName()
            : failure.getMessage();
        try (PreparedStatement skip = connection.prepareStatement("""
            INSERT INTO migration_skips(
                collection_name, source_identity, business_id, reason
            ) VALUES (?, ?, ?, ?)
            """)) {
            skip.setString(1, count.collection);
            skip.setString(2, sourceIdentity);
            setNullableString(skip, 3, businessId);
            skip.setString(4, reason);
            skip.executeUpdate();
            count.skipped++;
            log.warn("Skipped malformed legacy record "
                    + "(collection={}, source={}, id={}, reason={})",
                count.collection, sourceIdentity, businessId, reason);
        } catch (SQLException e) {
            throw new SqliteStorageException("Failed to record a legacy migration skip", e);
        }
    }

    /**
     * Runs inside the open transaction after all inserts. For every collection, the table row
     * count must equal inserted; an empty result yields -1, which always mismatches. Search
     * traffic also compares summed visits, and push records compare the number of URL rows; crawl
     * records have no aggregate check. A mismatch throws an SQLException, so migrate rolls back.
     */
    private static void verifyCounts(Connection connection, MigrationCount... counts)
        throws SQLException {
        for (MigrationCount count : counts) {
            String tableName = switch (count.collection) {
                case "crawl-records" -> "crawl_records";
                case "search-traffic" -> "search_traffic";
                case "push-records" -> "push_records";
                default -> throw new IllegalStateException("Unknown collection " + count.collection);
            };
            try (Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery(
                     "SELECT count(*) FROM " + tableName)) {
                // count(*) always returns one row, so -1 appears only if the query unexpectedly
                // returns none.
                long targetCount = result.next() ? result.getLong(1) : -1L;
                if (targetCount != count.inserted) {
                    throw new SQLException("Migration count mismatch for " + count.collection
                        + ": inserted=" + count.inserted + ", target=" + targetCount);
                }
            }
            BigInteger targetAggregate = switch (count.collection) {
                case "search-traffic" -> sumColumn(connection,
                    "SELECT visits FROM search_traffic");
                case "push-records" -> singleBigInteger(connection,
                    "SELECT count(*) FROM push_record_urls");
                default -> null;
            };
            if (targetAggregate != null && !targetAggregate.equals(count.aggregate)) {
                throw new SQLException("Migration aggregate mismatch for " + count.collection
                    + ": source=" + count.aggregate + ", target=" + targetAggregate);
            }
        }
    }

    /**
     * Sums row by row in BigInteger, so the running total cannot overflow long even when the
     * individual values are large.
     */
    private static BigInteger sumColumn(Connection connection, String sql) throws SQLException {
        BigInteger total = BigInteger.ZERO;
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                total = total.add(BigInteger.valueOf(result.getLong(1)));
            }
        }
        return total;
    }

    /**
     * Reads the first column of the first row, or zero when the query returns no rows.
     */
    private static BigInteger singleBigInteger(Connection connection, String sql)
        throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            return result.next() ? BigInteger.valueOf(result.getLong(1)) : BigInteger.ZERO;
        }
    }

    /**
     * quick_check must report exactly "ok" in its first row, and foreign_key_check must return no
     * rows at all. The three final queries run the ordering and grouping that the stored columns
     * are used for; any missing column or table makes them throw, and their result sets are closed
     * unread.
     */
    private static void verifyDatabase(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet quickCheck = statement.executeQuery("PRAGMA quick_check")) {
            if (!quickCheck.next() || !"ok".equalsIgnoreCase(quickCheck.getString(1))) {
                throw new SQLException("SQLite quick_check failed");
            }
        }
        try (Statement statement = connection.createStatement();
             ResultSet foreignKeys = statement.executeQuery("PRAGMA foreign_key_check")) {
            if (foreignKeys.next()) {
                throw new SQLException("SQLite foreign_key_check failed");
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeQuery("SELECT id FROM crawl_records ORDER BY crawled_at, id LIMIT 1").close();
            statement.executeQuery("SELECT date, sum(visits) FROM search_traffic GROUP BY date LIMIT 1").close();
            statement.executeQuery("SELECT id FROM push_records ORDER BY pushed_at, id LIMIT 1").close();
        }
    }

    /**
     * DELETE journal mode keeps the rollback journal as the "-journal" sibling that
     * deleteTemporary also removes. FULL synchronous favors durability over speed. Foreign keys
     * are switched on so that both insert-time constraints and foreign_key_check see them.
     */
    private static void configureMigrationConnection(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA journal_mode = DELETE");
            statement.execute("PRAGMA synchronous = FULL");
            statement.execute("PRAGMA busy_timeout = " + SqliteDatabase.SQLITE_BUSY_TIMEOUT_MILLIS);
            statement.execute("PRAGMA foreign_keys = ON");
        }
    }

    /**
     * Whitespace-only values count as missing, the same as null.
     */
    private static String requiredString(LegacyNitriteReader.LegacyDocument document,
        String field) {
        String value = valueAsString(document.get(field));
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required field: " + field);
        }
        return value;
    }

    /**
     * Instant.parse expects ISO-8601 UTC text ending in Z. Other text throws
     * DateTimeParseException, which leads to a skip. Valid values are stored in SqliteTimestamp's
     * format.
     */
    private static String requiredInstant(LegacyNitriteReader.LegacyDocument document,
        String field) {
        String value = requiredString(document, field);
        return SqliteTimestamp.format(Instant.parse(value));
    }

    /**
     * The parse and toString round trip accepts only ISO yyyy-MM-dd text and returns it in that
     * same form.
     */
    private static String requiredDate(LegacyNitriteReader.LegacyDocument document, String field) {
        String value = requiredString(document, field);
        return LocalDate.parse(value).toString();
    }

    private static long requiredLong(LegacyNitriteReader.LegacyDocument document, String field) {
        Long value = optionalLong(document.get(field));
        if (value == null) {
            throw new IllegalArgumentException("Missing or invalid number: " + field);
        }
        return value;
    }

    private static int requiredInt(LegacyNitriteReader.LegacyDocument document, String field) {
        Integer value = optionalInt(document.get(field));
        if (value == null) {
            throw new IllegalArgumentException("Missing or invalid integer: " + field);
        }
        return value;
    }

    /**
     * Numbers are converted with longValue, so 3.9 becomes 3. Strings go through Long.valueOf, so
     * "12" works but "12.0" throws NumberFormatException. An unparseable optional field therefore
     * skips the whole document.
     */
    private static Long optionalLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number number) {
            return number.longValue();
        }
        return Long.valueOf(value.toString());
    }

    /**
     * Numbers are narrowed with intValue, so a value outside int range wraps instead of failing;
     * for example, 4294967297L becomes 1. Strings must be plain integers.
     */
    private static Integer optionalInt(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        return Integer.valueOf(value.toString());
    }

    /**
     * Accepts any Number, or any string that Double.valueOf can parse.
     */
    private static Double optionalDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        return Double.valueOf(value.toString());
    }

    /**
     * Non-string values are stored through their toString form.
     */
    private static String valueAsString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * A missing urls field is treated as an empty list, so the parent row is written without child
     * rows. Collection elements keep their iteration order, which becomes the stored ordinal. Any
     * other type throws, which skips the document.
     */
    private static List<String> urls(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof Collection<?> collection) {
            List<String> urls = new ArrayList<>(collection.size());
            for (Object item : collection) {
                urls.add(valueAsString(item));
            }
            return urls;
        }
        throw new IllegalArgumentException("Push URLs are not a collection");
    }

    /**
     * An explicit typed SQL NULL is bound so that a value from the previous row never stays bound
     * at this index.
     */
    private static void setNullableString(PreparedStatement statement, int index, String value)
        throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    private static void setNullableLong(PreparedStatement statement, int index, Long value)
        throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.BIGINT);
        } else {
            statement.setLong(index, value);
        }
    }

    private static void setNullableInt(PreparedStatement statement, int index, Integer value)
        throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.INTEGER);
        } else {
            statement.setInt(index, value);
        }
    }

    private static void setNullableDouble(PreparedStatement statement, int index, Double value)
        throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.DOUBLE);
        } else {
            statement.setDouble(index, value);
        }
    }

    /**
     * The directory is listed once. Recognized legacy files are archived into the legacy directory
     * if they are the readable live database or the first entry of jsonBackups; all other
     * recognized files are deleted. Each file's I/O error is logged and the loop continues, and a
     * listing failure is only logged, so cleanup never undoes a finished migration.
     */
    private static void cleanupLegacySiblings(Path directory, boolean liveReadable) {
        List<Path> backups = LegacyNitriteReader.jsonBackups(directory);
        Path newestBackup = backups.isEmpty() ? null : backups.getFirst();
        Path legacyDirectory = LegacyNitriteReader.legacyDirectory(directory);
        try (Stream<Path> paths = Files.list(directory)) {
            paths.forEach(path -> {
                // Symbolic links and non-regular entries are skipped, so a link is never followed
                // to move or delete a file elsewhere.
                if (Files.isSymbolicLink(path)
                    || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    return;
                }
                String name = path.getFileName().toString();
                // Files whose names start with push-records.nitrite are never touched here.
                if (name.startsWith("push-records.nitrite")) {
                    return;
                }
                if (!isRecognizedLegacySibling(name)) {
                    return;
                }
                try {
                    // The readable live database and the newest backup are archived, the rest deleted
                    boolean retainedLive = name.equals("seo-tools.nitrite")
                        && liveReadable;
                    // When the live file is not readable, the root seo-tools.nitrite is deleted
                    // rather than archived.
                    if (retainedLive || path.equals(newestBackup)) {
                        Files.createDirectories(legacyDirectory);
                        moveReplacing(path, legacyDirectory.resolve(path.getFileName()));
                    } else {
                        Files.deleteIfExists(path);
                    }
                } catch (IOException ioException) {
                    log.warn("Failed to archive or delete recognized legacy Nitrite file {}", path,
                        ioException);
                }
            });
        } catch (IOException e) {
            log.warn("Failed to scan legacy Nitrite files in {}", directory, e);
        }
    }

    /**
     * The startsWith check rejects every name outside the seo-tools.nitrite family before the
     * detailed checks run. Exact temp, recovery and back names match, as do JSON backup names and
     * those names with .tmp added. The rebuild-*.tmp pattern matches too, for example
     * seo-tools.nitrite.rebuild-x.tmp, along with the previous-, corrupted. and migration-import-
     * prefixes.
     */
    private static boolean isRecognizedLegacySibling(String name) {
        if (name.equals("seo-tools.nitrite")) {
            return true;
        }
        if (!name.startsWith("seo-tools.nitrite")) {
            return false;
        }
        return name.equals("seo-tools.nitrite.tmp")
            || name.equals("seo-tools.nitrite.compact.tmp")
            || name.equals("seo-tools.nitrite.recovery")
            || name.equals("seo-tools.nitrite.temp")
            || name.equals("seo-tools.nitrite.back")
            || LegacyNitriteReader.isJsonBackupName(name)
            || (name.endsWith(".tmp")
            && LegacyNitriteReader.isJsonBackupName(
            name.substring(0, name.length() - ".tmp".length())))
            || name.matches("seo-tools\\.nitrite\\.rebuild-.*\\.tmp")
            || name.startsWith("seo-tools.nitrite.previous-")
            || name.startsWith("seo-tools.nitrite.corrupted.")
            || name.startsWith("seo-tools.nitrite.migration-import-");
    }

    /**
     * isRegularFile follows links here, and an unreadable size is an error instead of being
     * treated as empty.
     */
    private static boolean isNonEmptyRegularFile(Path path) {
        try {
            return Files.isRegularFile(path) && Files.size(path) > 0;
        } catch (IOException e) {
            throw new SqliteStorageException("Failed to inspect SQLite database", e);
        }
    }

    /**
     * The atomic move is tried first. The plain replacing move is used only when the file system
     * reports that atomic moves are unsupported; any other I/O error propagates.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The -journal sibling matches the DELETE journal mode set on the migration connection.
     */
    private static void deleteTemporary(Path path) {
        try {
            Files.deleteIfExists(path);
            Files.deleteIfExists(path.resolveSibling(path.getFileName() + "-journal"));
        } catch (IOException e) {
            throw new SqliteStorageException("Failed to clean temporary SQLite migration", e);
        }
    }

    /**
     * Called only after commit, so the logged counts describe data that has actually been
     * persisted.
     */
    private static void logCounts(MigrationCount... counts) {
        for (MigrationCount count : counts) {
            log.info("Legacy migration counts "
                    + "(collection={}, source={}, scanned={}, inserted={}, skipped={})",
                count.collection, count.source, count.scanned, count.inserted, count.skipped);
        }
    }

    /**
     * A mutable per-collection tally, updated from inside the scan callbacks; source is the count
     * reported before scanning began.
     */
    private static final class MigrationCount {
        private final String collection;
        private final long source;
        private long scanned;
        private long inserted;
        private long skipped;
        /**
         * Stays zero for crawl records; for traffic it holds summed visits, and for push records
         * the number of URLs.
         */
        private BigInteger aggregate = BigInteger.ZERO;

        private MigrationCount(String collection, long source) {
            this.collection = collection;
            this.source = source;
        }

        /**
         * Checks that source equals scanned and that scanned equals inserted plus skipped. For
         * example, 10/10/8/2 passes, while 10 scanned against 9 source fails. The exception is
         * unchecked, so migrate rolls back.
         */
        private void verifyScan() {
            if (source != scanned || scanned != inserted + skipped) {
                throw new SqliteStorageException("Legacy migration scan mismatch for "
                    + collection + ": source=" + source + ", scanned=" + scanned
                    + ", inserted=" + inserted + ", skipped=" + skipped);
            }
        }
    }
}
