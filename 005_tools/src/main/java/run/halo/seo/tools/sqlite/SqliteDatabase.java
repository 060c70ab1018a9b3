/*
 * Opens one SQLite file per instance, prepares it, and hands out connections along two paths.
 * Before opening, the constructor calls SqliteRecovery and NitriteToSqliteMigrator on the file. It
 * then either validates the existing schema or creates a new one. Each read gets its own freshly
 * configured connection, and at most four reads run at once. All writes share one long-lived
 * connection behind a fair lock, which a caller waits up to five seconds for. The transaction
 * variants wrap those same paths in commit and rollback. destroy drains both paths before closing,
 * and the plugin's JDBC drivers are deregistered once no instance stays open.
 */
package run.halo.seo.tools.sqlite;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.sqlite.JDBC;

import run.halo.app.plugin.PluginsRootGetter;

@Slf4j
@Component
public class SqliteDatabase implements DisposableBean {

    static final int SQLITE_BUSY_TIMEOUT_MILLIS = 5_000;
    /**
     * How long write waits for writerLock before giving up with SqliteStorageException.
     */
    static final int WRITER_LOCK_TIMEOUT_MILLIS = 5_000;
    /**
     * Permit count for readerPermits; destroy acquires all of them to wait out running reads.
     */
    static final int MAX_CONCURRENT_READERS = 4;
    static final long WAL_SIZE_LIMIT_BYTES = 16L * 1024L * 1024L;
    // Number of open databases; the plugin's JDBC drivers are deregistered when it drops to zero.
    private static final AtomicInteger LIVE_DATABASES = new AtomicInteger();

    private final Path dbPath;
    private final String jdbcUrl;
    /**
     * Fair, so waiting writers take the lock in arrival order.
     */
    private final ReentrantLock writerLock = new ReentrantLock(true);
    private final Semaphore readerPermits =
        new Semaphore(MAX_CONCURRENT_READERS, true);
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * The only connection used by write; it is also the connection that configureWal switched into
     * WAL mode.
     */
    private final Connection writerConnection;

    /**
     * Spring entry point; places the database at seo-tools/seo-tools.sqlite under the plugins
     * root.
     */
    @Autowired
    public SqliteDatabase(PluginsRootGetter pluginsRootGetter) {
        this(resolveDbPath(pluginsRootGetter));
    }

    /**
     * The steps run in order: create the directory, register the driver, prepare the file, open
     * the writer, switch to WAL, then validate or create the schema. Any failure closes the
     * half-open connection and rethrows as SqliteStorageException.
     */
    public SqliteDatabase(Path dbPath) {
        this.dbPath = dbPath.toAbsolutePath().normalize();
        this.jdbcUrl = "jdbc:sqlite:" + this.dbPath;
        Connection connection = null;
        try {
            Files.createDirectories(this.dbPath.getParent());
            ensureDriverRegistered();
            SqliteRecovery.recoverIfRequired(this.dbPath);
            NitriteToSqliteMigrator.migrateIfRequired(this.dbPath);
            // Measured before opening a connection, because SQLite creates a missing file on open;
            // a missing or zero-length file therefore gets a fresh schema, and anything else must
            // pass validation.
            boolean existingNonEmpty = isNonEmptyFile(this.dbPath);
            connection = openConfiguredConnection();
            configureWal(connection);
            if (existingNonEmpty) {
                validateRecognizedDatabase(connection);
            } else {
                SqliteSchema.create(connection);
            }
        } catch (Exception e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException closeError) {
                    e.addSuppressed(closeError);
                }
            }
            // This instance has not been counted yet, so zero here means no other instance still
            // needs the drivers.
            if (LIVE_DATABASES.get() == 0) {
                deregisterPluginDrivers();
            }
            throw new SqliteStorageException(
                "Failed to initialize SQLite database at " + dbPath, e);
        }
        this.writerConnection = connection;
        // Counted only after full success, so a failed constructor never leaves the counter
        // raised.
        LIVE_DATABASES.incrementAndGet();
    }

    public Path path() {
        return dbPath;
    }

    @FunctionalInterface
    public interface SqlWork<T> {
        T apply(Connection connection) throws SQLException;
    }

    /**
     * The closed flag is checked both before and after waiting for a permit, so a read queued
     * while destroy runs fails instead of opening a connection. The connection closes with the try
     * block, and the permit is returned only if it was taken.
     */
    public <T> T read(SqlWork<T> work) {
        ensureOpen();
        boolean acquired = false;
        try {
            readerPermits.acquire();
            acquired = true;
            ensureOpen();
            try (var connection = openConfiguredConnection()) {
                return work.apply(connection);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SqliteStorageException(
                "Interrupted while waiting for a SQLite reader", e);
        } catch (SQLException e) {
            throw new SqliteStorageException("SQLite read failed", e);
        } finally {
            if (acquired) {
                readerPermits.release();
            }
        }
    }

    /**
     * The work runs on the shared writer connection and must leave it open, because every later
     * write reuses it. A lock wait longer than WRITER_LOCK_TIMEOUT_MILLIS fails without running
     * the work.
     */
    public <T> T write(SqlWork<T> work) {
        ensureOpen();
        boolean acquired = false;
        try {
            acquired = writerLock.tryLock(
                WRITER_LOCK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (!acquired) {
                throw new SqliteStorageException(
                    "Timed out waiting for the SQLite writer at " + dbPath);
            }
            ensureOpen();
            return work.apply(writerConnection);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SqliteStorageException(
                "Interrupted while waiting for the SQLite writer", e);
        } catch (SQLException e) {
            throw new SqliteStorageException("SQLite write failed", e);
        } finally {
            if (acquired) {
                writerLock.unlock();
            }
        }
    }

    /**
     * Each read transaction runs on its own connection, so it sees a consistent snapshot without
     * blocking the writer.
     */
    public <T> T readTransaction(SqlWork<T> work) {
        return read(connection -> inTransaction(connection, work));
    }

    public <T> T writeTransaction(SqlWork<T> work) {
        return write(connection -> inTransaction(connection, work));
    }

    /**
     * compareAndSet makes repeat calls return at once. Setting closed first makes new reads and
     * writes fail in ensureOpen. Taking all four permits and then the lock waits until running
     * reads and the current write finish.
     */
    @Override
    public void destroy() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Wait for all readers and the writer to finish before closing.
        readerPermits.acquireUninterruptibly(MAX_CONCURRENT_READERS);
        writerLock.lock();
        try {
            writerConnection.close();
        } catch (SQLException e) {
            log.warn("Failed to close SQLite writer connection at {}", dbPath, e);
        } finally {
            writerLock.unlock();
        }
        // Readers still waiting for a permit proceed and then fail on the closed state.
        readerPermits.release(MAX_CONCURRENT_READERS);
        if (LIVE_DATABASES.decrementAndGet() == 0) {
            deregisterPluginDrivers();
        }
    }

    private Connection openConfiguredConnection() throws SQLException {
        var connection = DriverManager.getConnection(jdbcUrl);
        try (var statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys = ON");
            statement.execute("PRAGMA synchronous = FULL");
            statement.execute("PRAGMA busy_timeout = " + SQLITE_BUSY_TIMEOUT_MILLIS);
            statement.execute("PRAGMA wal_autocheckpoint = 1000");
            statement.execute("PRAGMA journal_size_limit = " + WAL_SIZE_LIMIT_BYTES);
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
        return connection;
    }

    private static void configureWal(Connection connection) throws SQLException {
        try (var statement = connection.createStatement();
             var result = statement.executeQuery("PRAGMA journal_mode = WAL")) {
            if (!result.next() || !"wal".equalsIgnoreCase(result.getString(1))) {
                throw new SQLException("SQLite did not enter WAL journal mode");
            }
        }
    }

    /**
     * An absent user_version row is read as 0. The version must equal
     * SqliteSchema.CURRENT_VERSION, and storage_metadata must hold migration_state = COMPLETE;
     * otherwise the file is rejected.
     */
    static void validateRecognizedDatabase(Connection connection) throws SQLException {
        int version;
        try (var statement = connection.createStatement();
             var result = statement.executeQuery("PRAGMA user_version")) {
            version = result.next() ? result.getInt(1) : 0;
        }
        if (version != SqliteSchema.CURRENT_VERSION) {
            throw new SQLException(
                "Unsupported or unrecognized SQLite schema version: " + version);
        }
        try (var statement = connection.createStatement();
             var result = statement.executeQuery("""
                 SELECT value FROM storage_metadata WHERE key = 'migration_state'
                 """)) {
            if (!result.next()
                || !"COMPLETE".equals(result.getString(1))) {
                throw new SQLException(
                    "SQLite migration marker is missing or incomplete");
            }
        }
    }

    /**
     * The previous auto-commit setting is restored in finally, so the shared writer connection
     * goes back to its earlier state. Any SQLException or RuntimeException from the work rolls the
     * transaction back and is rethrown.
     */
    private static <T> T inTransaction(Connection connection, SqlWork<T> work)
        throws SQLException {
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            T result = work.apply(connection);
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    private void ensureOpen() {
        if (closed.get()) {
            throw new SqliteStorageException(
                "SQLite database is closed: " + dbPath);
        }
    }

    private static boolean isNonEmptyFile(Path path) {
        try {
            return Files.isRegularFile(path) && Files.size(path) > 0;
        } catch (IOException e) {
            throw new SqliteStorageException(
                "Failed to inspect SQLite database at " + path, e);
        }
    }

    private static Path resolveDbPath(PluginsRootGetter pluginsRootGetter) {
        Path root = pluginsRootGetter.get();
        return root.resolve("seo-tools").resolve("seo-tools.sqlite");
    }

    /**
     * Synchronized so that concurrent constructors do not both register a driver; getDriver throws
     * when no registered driver accepts the SQLite URL.
     */
    private static synchronized void ensureDriverRegistered()
        throws SQLException {
        try {
            DriverManager.getDriver("jdbc:sqlite::memory:");
        } catch (SQLException ignored) {
            DriverManager.registerDriver(new JDBC());
        }
    }

    /**
     * Deregisters only drivers whose class came from this class's loader and leaves drivers from
     * other loaders registered. A failure is logged and the loop continues.
     */
    private static void deregisterPluginDrivers() {
        var pluginClassLoader = SqliteDatabase.class.getClassLoader();
        var drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            var driver = drivers.nextElement();
            if (driver.getClass().getClassLoader() != pluginClassLoader) {
                continue;
            }
            try {
                DriverManager.deregisterDriver(driver);
            } catch (SQLException e) {
                log.warn("Failed to deregister JDBC driver {}",
                    driver.getClass().getName(), e);
            }
        }
    }
}
