/*
 * Takes validated snapshots of the live SQLite database into a sibling "backups" directory, either
 * on a twelve-hour cron or by direct call. Each run writes a VACUUM INTO copy to a uniquely named
 * temporary file under a read connection, checks it with SqliteRecovery, and moves it to a
 * timestamped ".bak-" name. It then prunes backups down to the newest two by file-name order and
 * asks for a passive WAL checkpoint through a write connection. The temporary file is removed
 * whether the run succeeds or fails.
 */
package run.halo.seo.tools.sqlite;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SqliteBackupManager {

    /**
     * Count of backups rotate keeps: with five listed, the first three in name order are deleted.
     */
    static final int RETAINED_BACKUPS = 2;

    /**
     * Fixed-width fields down to milliseconds make the lexical order of backup names match their
     * chronological order, which rotate relies on when it deletes from the front of the sorted
     * list.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    private final SqliteDatabase database;
    private final Clock clock;

    @Autowired
    public SqliteBackupManager(SqliteDatabase database) {
        this(database, Clock.systemDefaultZone());
    }

    /**
     * The Clock parameter fixes the timestamp used in backup names; the public constructor passes
     * the system clock.
     */
    SqliteBackupManager(SqliteDatabase database, Clock clock) {
        this.database = database;
        this.clock = clock;
    }

    /**
     * Fires at second 0, minute 0 of every twelfth hour, which is 00:00 and 12:00.
     */
    @Scheduled(cron = "0 0 */12 * * *")
    public void scheduledBackup() {
        try {
            backupNow();
        } catch (RuntimeException e) {
            // The exception is logged and not rethrown, so a failed run does not propagate out of
            // the scheduled task.
            log.error("SQLite scheduled backup failed; live data and existing backups are intact", e);
        }
    }

    /**
     * The temporary name carries a random UUID so overlapping runs never write the same file. The
     * published name is computed up front so the error message can name it.
     */
    Path backupNow() {
        Path live = database.path();
        Path backupDirectory = backupDirectory(live);
        Path temporary = backupDirectory.resolve(live.getFileName() + ".backup-"
            + UUID.randomUUID() + ".tmp");
        Path published = uniqueBackupPath(backupDirectory.resolve(live.getFileName()
            + ".bak-" + LocalDateTime.now(clock).format(BACKUP_TIMESTAMP)));
        try {
            Files.createDirectories(backupDirectory);
            database.read(connection -> {
                try (Statement statement = connection.createStatement()) {
                    // The path is spliced into the statement as a quoted string literal, with
                    // embedded quotes doubled by sqlLiteral.
                    statement.execute("VACUUM INTO " + sqlLiteral(temporary.toString()));
                }
                return null;
            });
            // Validating before the move keeps a bad snapshot from ever getting a ".bak-" name and
            // being counted by rotate.
            if (!SqliteRecovery.isValidSnapshot(temporary)) {
                throw new SqliteStorageException(
                    "SQLite backup snapshot failed validation: " + temporary);
            }
            publish(temporary, published);
            // Rotation runs after publish, so the new backup is among those counted and kept.
            rotate(live);
            requestPassiveCheckpoint();
            log.info("Published validated SQLite backup {}", published);
            return published;
        } catch (IOException e) {
            throw new SqliteStorageException("Failed to publish SQLite backup " + published, e);
        } finally {
            try {
                // After a successful move the temporary file is gone and this does nothing; after
                // a failure it removes the partial snapshot. A delete error is only logged, so it
                // cannot replace the original result or exception.
                Files.deleteIfExists(temporary);
            } catch (IOException e) {
                log.warn("Failed to delete SQLite backup temporary file {}", temporary, e);
            }
        }
    }

    private void requestPassiveCheckpoint() {
        int[] checkpoint = database.write(connection -> {
            try (Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("PRAGMA wal_checkpoint(PASSIVE)")) {
                if (result.next()) {
                    return new int[] {
                        result.getInt(1),
                        result.getInt(2),
                        result.getInt(3),
                    };
                }
            }
            return new int[] {-1, -1, -1};
        });
        log.info("SQLite passive checkpoint after backup: busy={}, log={}, checkpointed={}",
            checkpoint[0], checkpoint[1], checkpoint[2]);
    }

    /**
     * The result is sorted by file name, oldest first. Only regular files whose names start with
     * the database name plus ".bak-" are kept. isRegularFile follows links, so symbolic links are
     * dropped by a separate check. A missing directory yields an empty list.
     */
    static List<Path> listBackups(Path live) {
        var directory = backupDirectory(live);
        var prefix = live.getFileName() + ".bak-";
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (var paths = Files.list(directory)) {
            return paths
                .filter(path -> path.getFileName().toString().startsWith(prefix))
                .filter(Files::isRegularFile)
                .filter(path -> !Files.isSymbolicLink(path))
                .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                .toList();
        } catch (IOException e) {
            throw new SqliteStorageException("Failed to list SQLite backups beside " + live, e);
        }
    }

    static void rotate(Path live) throws IOException {
        var backups = listBackups(live);
        // With one backup this is max(-1, 0) = 0, so nothing is deleted.
        int deleteCount = Math.max(backups.size() - RETAINED_BACKUPS, 0);
        for (int index = 0; index < deleteCount; index++) {
            Files.deleteIfExists(backups.get(index));
        }
    }

    static Path backupDirectory(Path live) {
        return live.resolveSibling("backups");
    }

    private static String sqlLiteral(String value) {
        // For example, /data/it's.db becomes '/data/it''s.db'.
        return "'" + value.replace("'", "''") + "'";
    }

    private static Path uniqueBackupPath(Path candidate) {
        if (!Files.exists(candidate)) {
            return candidate;
        }
        // This applies when a backup with the same millisecond name already exists. The name gains
        // "-" plus a UUID, and it keeps the ".bak-" prefix, so listBackups still finds it.
        return candidate.resolveSibling(candidate.getFileName() + "-" + UUID.randomUUID());
    }

    private static void publish(Path source, Path target) throws IOException {
        try {
            // Where the file system supports it, the move is atomic, so the backup name never
            // points at a half-written file. Otherwise a plain move is used, which fails if the
            // target exists.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target);
        }
    }
}
