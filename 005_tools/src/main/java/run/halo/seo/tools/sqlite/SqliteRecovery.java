/*
 * Restores a SQLite database file from a backup when the live file is missing, is empty while
 * backups exist, or fails validation. recoverIfRequired first stages copies of the live -wal and
 * -shm sidecars into the corrupted folder under the backup directory. It then decides whether
 * recovery is needed and passes the first backup that passes integrity checks to
 * publishRestoredSnapshot. That step copies and revalidates the backup, keeps one copy of the
 * invalid live state with its staged sidecars, removes the live sidecars and moves the copy into
 * place. Deletion of the staged copies is attempted in every outcome.
 */
package run.halo.seo.tools.sqlite;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SqliteRecovery {

    private static final Logger log = LoggerFactory.getLogger(SqliteRecovery.class);

    /**
     * Separates the database file name from the timestamp in evidence names; rotation matches file
     * name plus this marker as its prefix.
     */
    private static final String CORRUPTED_MARKER = ".corrupted-";

    /**
     * Fixed-width UTC digits down to nanoseconds, so comparing evidence names as strings orders
     * them by capture time.
     */
    private static final DateTimeFormatter CORRUPTED_TIMESTAMP = DateTimeFormatter
        .ofPattern("yyyyMMddHHmmssSSSSSSSSS")
        .withZone(ZoneOffset.UTC);

    static void recoverIfRequired(Path databasePath) {
        // Staged before any connection is opened on the live file, so evidence keeps the sidecars
        // as they were found; each copy is null when its sidecar is absent or could not be staged.
        var stagedSidecars = StagedSidecars.capture(databasePath);
        try {
            var liveEvidence = Files.exists(databasePath);
            var backups = SqliteBackupManager.listBackups(databasePath);
            if (liveEvidence && isRecognizedLiveDatabase(databasePath)) {
                return;
            }
            // A zero-byte file with no backups is left as is rather than treated as corruption;
            // with backups present it falls through to a restore.
            if (liveEvidence && backups.isEmpty() && isZeroByteRegularFile(databasePath)) {
                return;
            }
            // Nothing on disk and no backups means there is no prior storage, so there is nothing
            // to restore.
            if (!liveEvidence && backups.isEmpty()) {
                return;
            }
            // Reaching here means an invalid live file, an empty one with backups, or a missing
            // one with backups. Backups are tried in descending file-name order and the first that
            // passes isValidSnapshot wins; an empty list or no passing backup throws, for example
            // for an invalid live file with no backups.
            var selected = backups.stream()
                .sorted(Comparator.comparing((Path path) -> path.getFileName()
                    .toString()).reversed())
                .filter(SqliteRecovery::isValidSnapshot)
                .findFirst()
                .orElseThrow(() -> new SqliteStorageException(
                    "SQLite storage evidence exists but no valid database or backup is available "
                        + "at " + databasePath));
            publishRestoredSnapshot(databasePath, selected, stagedSidecars);
            log.info("Restored SQLite database {} from backup {}", databasePath, selected);
        } finally {
            // Runs on return, restore and exception alike, so staged sidecar copies do not pile up
            // in the corrupted folder.
            stagedSidecars.delete();
        }
    }

    /**
     * True only for a non-empty regular file, not a symlink, that opens and passes
     * validateRecognizedDatabase; every failure is logged and reported as false so the caller
     * falls back to backups.
     */
    private static boolean isRecognizedLiveDatabase(Path path) {
        try {
            // Empty files are rejected here so that the separate zero-byte branch decides them.
            if (!Files.isRegularFile(path) || Files.isSymbolicLink(path)
                || Files.size(path) == 0) {
                return false;
            }
            try (var connection = DriverManager.getConnection("jdbc:sqlite:" + path)) {
                SqliteDatabase.validateRecognizedDatabase(connection);
                return true;
            }
        } catch (IOException | SQLException | RuntimeException e) {
            log.warn("SQLite live database {} cannot be opened: {}", path, e.getMessage());
            return false;
        }
    }

    static boolean isValidSnapshot(Path path) {
        try {
            if (!Files.isRegularFile(path) || Files.isSymbolicLink(path)
                || Files.size(path) == 0) {
                return false;
            }
            try (var connection = DriverManager.getConnection("jdbc:sqlite:" + path)) {

                SqliteDatabase.validateRecognizedDatabase(connection);
                try (var statement = connection.createStatement();
                    var result = statement.executeQuery("PRAGMA quick_check")) {
                    return result.next()
                        && "ok".equalsIgnoreCase(result.getString(1))
                        && !result.next();
                }
            }
        } catch (IOException | SQLException | RuntimeException e) {
            log.warn("SQLite snapshot {} is invalid: {}", path, e.getMessage());
            return false;
        }
    }

    /**
     * An I/O failure while reading the size counts as not zero-byte, so the file is then handled
     * as invalid.
     */
    private static boolean isZeroByteRegularFile(Path path) {
        try {
            return Files.isRegularFile(path) && !Files.isSymbolicLink(path)
                && Files.size(path) == 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Order matters: the backup is copied and the copy revalidated before anything live is
     * touched, so a bad copy leaves the live file alone. Live state is preserved before the live
     * -wal and -shm are removed, so stale sidecars are not applied to the restored file. Old
     * evidence is rotated only after the move succeeds.
     */
    private static void publishRestoredSnapshot(Path databasePath, Path backup,
        StagedSidecars stagedSidecars) {
        // The random UUID keeps the name unique; the file sits beside the backup, not the
        // database, so moveReplacing may need its non-atomic fallback.
        var temporary = backup.resolveSibling(
            databasePath.getFileName() + ".restore-" + UUID.randomUUID() + ".tmp");
        try {
            Files.copy(backup, temporary, StandardCopyOption.COPY_ATTRIBUTES);
            if (!isValidSnapshot(temporary)) {
                throw new IOException("copied recovery snapshot failed validation");
            }
            preserveInvalidLiveState(databasePath, stagedSidecars);
            Files.deleteIfExists(sidecar(databasePath, "-wal"));
            Files.deleteIfExists(sidecar(databasePath, "-shm"));
            moveReplacing(temporary, databasePath);
            rotateCorruptedEvidence(databasePath);
        } catch (IOException e) {
            // Wrapped in the unchecked storage exception, which leaves recoverIfRequired after its
            // finally block runs.
            throw new SqliteStorageException("Failed to restore SQLite backup " + backup, e);
        } finally {
            try {
                // After a successful move the temporary no longer exists, so this only cleans up
                // after a failure.
                Files.deleteIfExists(temporary);
            } catch (IOException e) {
                log.warn("Failed to delete SQLite recovery temporary file {}", temporary, e);
            }
        }
    }

    private SqliteRecovery() {
    }

    private static Path sidecar(Path databasePath, String suffix) {
        return databasePath.resolveSibling(databasePath.getFileName() + suffix);
    }

    /**
     * Best effort: failures are logged and recovery goes on. Missing, empty or symlinked live
     * files are skipped.
     */
    private static void preserveInvalidLiveState(Path databasePath,
        StagedSidecars stagedSidecars) {
        try {
            if (!Files.isRegularFile(databasePath) || Files.isSymbolicLink(databasePath)
                || Files.size(databasePath) == 0) {
                return;
            }
            // The UUID keeps names unique when two copies share the same nanosecond timestamp.
            var evidenceName = databasePath.getFileName()
                + CORRUPTED_MARKER
                + CORRUPTED_TIMESTAMP.format(Instant.now())
                + "-" + UUID.randomUUID();
            var directory = corruptedDirectory(databasePath);
            Files.createDirectories(directory);
            var evidence = directory.resolve(evidenceName);
            Files.copy(databasePath, evidence);
            // Sidecars come from the staged copies, not the live files, and are named after the
            // evidence file plus the suffix so rotation can delete them together.
            copySidecarBestEffort(stagedSidecars.wal(), evidence, "-wal");
            copySidecarBestEffort(stagedSidecars.shm(), evidence, "-shm");
            log.warn("Preserved invalid SQLite live state at {} before recovery", evidence);
        } catch (IOException e) {
            log.warn("Failed to preserve invalid SQLite live state at {} before recovery",
                databasePath, e);
        }
    }

    private static void copySidecarBestEffort(Path source, Path evidence, String suffix) {
        if (source == null) {
            return;
        }
        try {
            Files.copy(source, sidecar(evidence, suffix));
        } catch (IOException e) {
            log.warn("Failed to preserve invalid SQLite sidecar {}", source, e);
        }
    }

    /**
     * Sidecar copies and staged .recovery-sidecar- temporaries fail the filters, so only main
     * evidence files are ranked; their fixed-width timestamps make ascending name order
     * chronological.
     */
    private static void rotateCorruptedEvidence(Path databasePath) {
        var directory = corruptedDirectory(databasePath);
        var prefix = databasePath.getFileName() + CORRUPTED_MARKER;
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (var paths = Files.list(directory)) {
            var evidence = paths.filter(path -> path.getFileName().toString().startsWith(prefix))
                .filter(path -> !path.getFileName().toString().endsWith("-wal"))
                .filter(path -> !path.getFileName().toString().endsWith("-shm"))
                .filter(Files::isRegularFile)
                .filter(path -> !Files.isSymbolicLink(path))
                .sorted(Comparator.comparing((Path path) -> path.getFileName().toString()))
                .toList();
            // Keep only the newest evidence copy.
            for (var index = 0; index < evidence.size() - 1; index++) {
                // With three copies, indices 0 and 1 are deleted with their sidecars; with zero or
                // one copy the bound is at most zero and nothing is removed.
                deleteEvidenceBestEffort(evidence.get(index));
            }
        } catch (IOException e) {
            log.warn("Failed to rotate invalid SQLite evidence beside {}", databasePath, e);
        }
    }

    private static void deleteEvidenceBestEffort(Path evidence) {
        deleteBestEffort(evidence);
        deleteBestEffort(sidecar(evidence, "-wal"));
        deleteBestEffort(sidecar(evidence, "-shm"));
    }

    private static void deleteBestEffort(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            log.warn("Failed to delete old invalid SQLite evidence {}", path, e);
        }
    }

    /**
     * Falls back to a plain replacing move only when the file system rejects atomic moves; other
     * I/O failures propagate.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Evidence files and staged sidecars share this folder inside the backup directory.
     */
    private static Path corruptedDirectory(Path databasePath) {
        return SqliteBackupManager.backupDirectory(databasePath).resolve("corrupted");
    }

    /**
     * Paths of temporary sidecar copies, each null when not staged; one recoverIfRequired call
     * creates them and deletes them.
     */
    private record StagedSidecars(Path wal, Path shm) {

        static StagedSidecars capture(Path databasePath) {
            return new StagedSidecars(copy(databasePath, "-wal"), copy(databasePath, "-shm"));
        }

        private static Path copy(Path databasePath, String suffix) {
            var source = sidecar(databasePath, suffix);
            // Missing or symlinked sidecars are not copied.
            if (!Files.isRegularFile(source) || Files.isSymbolicLink(source)) {
                return null;
            }
            var directory = corruptedDirectory(databasePath);
            var temporary = directory.resolve(databasePath.getFileName()
                + ".recovery-sidecar-" + UUID.randomUUID() + suffix + ".tmp");
            try {
                Files.createDirectories(directory);
                return Files.copy(source, temporary);
            } catch (IOException e) {
                log.warn("Failed to stage SQLite sidecar {} before recovery validation", source, e);
                return null;
            }
        }

        void delete() {
            deleteBestEffort(wal);
            deleteBestEffort(shm);
        }

        private static void deleteBestEffort(Path path) {
            if (path == null) {
                return;
            }
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                log.warn("Failed to delete staged SQLite recovery sidecar {}", path, e);
            }
        }
    }
}
