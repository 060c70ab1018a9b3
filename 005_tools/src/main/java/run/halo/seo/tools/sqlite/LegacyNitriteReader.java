/*
 * Opens an older Nitrite database so its documents can be migrated, preferring a live database
 * file and falling back to JSON backups. `open` checks the plugin directory and its legacy
 * subdirectory. A live file is opened directly, while a backup is imported into a temporary
 * database file first. `count` and `scan` then read named collections, and `close` shuts the
 * database and deletes any temporary file, so callers must close the reader when done.
 */
package run.halo.seo.tools.sqlite;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.dizitart.no2.Nitrite;
import org.dizitart.no2.mvstore.MVStoreModule;
import org.dizitart.no2.support.exchange.ImportOptions;
import org.dizitart.no2.support.exchange.Importer;

@Slf4j
final class LegacyNitriteReader implements AutoCloseable {

    static final String CRAWL_COLLECTION = "crawl-records";
    static final String TRAFFIC_COLLECTION = "search-traffic";
    static final String PUSH_COLLECTION = "push-records";

    private static final String LIVE_FILE_NAME = "seo-tools.nitrite";
    /**
     * Matches names with exactly twelve digits after "bak-", so the fixed width makes descending
     * name order equal descending numeric order.
     */
    private static final Pattern JSON_BACKUP_NAME =
        Pattern.compile("seo-tools\\.nitrite\\.bak-\\d{12}\\.json");
    private final Nitrite database;
    private final Path source;
    /**
     * Non-null only when the reader was built from a JSON backup; `close` deletes this file.
     */
    private final Path temporaryDatabase;
    /**
     * True only when one of the live database files opened successfully.
     */
    private final boolean liveReadable;

    private LegacyNitriteReader(Nitrite database, Path source, Path temporaryDatabase,
        boolean liveReadable) {
        this.database = database;
        this.source = source;
        this.temporaryDatabase = temporaryDatabase;
        this.liveReadable = liveReadable;
    }

    /**
     * Tries the root live file, then the legacy live file, then the backups from both directories.
     * Returns empty only when no candidate exists at all, and throws when candidates exist but
     * none can be read.
     */
    static Optional<LegacyNitriteReader> open(Path pluginDirectory) {
        List<Path> liveCandidates = List.of(
            pluginDirectory.resolve(LIVE_FILE_NAME),
            legacyDirectory(pluginDirectory).resolve(LIVE_FILE_NAME)
        );
        List<Path> backups;
        try (Stream<Path> paths = Stream.concat(
            jsonBackups(pluginDirectory).stream(),
            jsonBackups(legacyDirectory(pluginDirectory)).stream())) {
            // Each directory's list is sorted on its own, so the merged stream is sorted again;
            // for example, bak-000000000002.json is tried before bak-000000000001.json whichever
            // directory holds them.
            backups = paths.sorted(Comparator.comparing(
                    (Path path) -> path.getFileName().toString())
                .reversed())
                .toList();
        }
        // Computed before any open attempt, so an unreadable live file still leads to the
        // exception below when every backup also fails.
        var hasLive = liveCandidates.stream().anyMatch(Files::isRegularFile);
        for (var live : liveCandidates) {
            if (!Files.isRegularFile(live)) {
                continue;
            }
            try {
                return Optional.of(
                    new LegacyNitriteReader(openDatabase(live), live, null, true));
            } catch (Exception e) {
                log.warn("Legacy Nitrite database at {} is unreadable; trying next source",
                    live, e);
            }
        }
        for (var backup : backups) {
            // A random UUID gives each import attempt its own file, which is deleted again if that
            // attempt fails.
            var temporary = pluginDirectory.resolve(
                LIVE_FILE_NAME + ".migration-import-" + UUID.randomUUID() + ".tmp");
            try {
                importDatabase(backup, temporary);
                return Optional.of(
                    new LegacyNitriteReader(openDatabase(temporary), backup, temporary, false));
            } catch (Exception e) {
                log.warn("Legacy Nitrite JSON backup at {} is unreadable", backup, e);
                deleteQuietly(temporary);
            }
        }
        if (hasLive || !backups.isEmpty()) {
            throw new SqliteStorageException(
                "No readable legacy Nitrite source is available");
        }
        return Optional.empty();
    }

    long count(String collectionName) {
        // For a live database a missing collection counts as zero without calling `getCollection`;
        // an imported database goes straight to the collection.
        if (temporaryDatabase == null && !database.hasCollection(collectionName)) {
            return 0;
        }
        return database.getCollection(collectionName).size();
    }

    void scan(String collectionName, DocumentConsumer consumer) {
        if (temporaryDatabase == null && !database.hasCollection(collectionName)) {
            return;
        }
        var ordinal = 0L;
        // The ordinal starts at 0 and rises in `find()` order, and it doubles as the source
        // identity when a document has no id.
        for (var document : database.getCollection(collectionName).find()) {
            var sourceIdentity = document.hasId() ? document.getId().toString()
                : Long.toString(ordinal);
            // A `LinkedHashMap` keeps the field order returned by `getFields`.
            var values = new LinkedHashMap<String, Object>();
            document.getFields()
                .forEach(field -> values.put(field, document.get(field)));
            consumer.accept(new LegacyDocument(values, sourceIdentity), ordinal++);
        }
    }

    Path source() {
        return source;
    }

    boolean liveReadable() {
        return liveReadable;
    }

    @Override
    public void close() {
        // The `isClosed` check lets `close` run more than once; `deleteQuietly` ignores the null
        // temporary path of a live reader.
        if (!database.isClosed()) {
            database.close();
        }
        deleteQuietly(temporaryDatabase);
    }

    @FunctionalInterface
    interface DocumentConsumer {
        void accept(LegacyDocument document, long ordinal);
    }

    record LegacyDocument(Map<String, Object> values, String sourceIdentity) {
        Object get(String field) {
            return values.get(field);
        }
    }

    static List<Path> jsonBackups(Path directory) {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.list(directory)) {
            // Symbolic links are skipped, so only regular files placed directly in the directory
            // count as backups.
            return paths.filter(path -> !Files.isSymbolicLink(path))
                .filter(Files::isRegularFile)
                .filter(path -> {
                    var name = path.getFileName().toString();
                    return isJsonBackupName(name);
                })
                .sorted(Comparator.comparing(
                        (Path path) -> path.getFileName().toString())
                    .reversed())
                .toList();
        } catch (IOException e) {
            // I/O errors while listing become unchecked storage exceptions, which abort `open`.
            throw new SqliteStorageException("Failed to list legacy Nitrite backups", e);
        }
    }

    static Path legacyDirectory(Path pluginDirectory) {
        return pluginDirectory.resolve(LEGACY_DIRECTORY_NAME);
    }

    static boolean isJsonBackupName(String name) {
        return JSON_BACKUP_NAME.matcher(name).matches();
    }

    private static Nitrite openDatabase(Path path) {
        // The same compressed MVStore configuration is used both for opening live files and as the
        // import target.
        var module = MVStoreModule.withConfig()
            .filePath(path.toFile())
            .compress(true)
            .build();
        return Nitrite.builder().loadModule(module).openOrCreate();
    }

    private static void importDatabase(Path source, Path target) throws IOException {
        // Removing any existing file means `openOrCreate` in the factory starts the import from an
        // empty database.
        Files.deleteIfExists(target);
        var options = new ImportOptions();
        options.setNitriteFactory(() -> openDatabase(target));
        // The importer gets its database from the factory above, so the imported data lands in the
        // target file.
        Importer.withOptions(options).importFrom(source.toFile());
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            // Deletion failure is only logged, so `close` and the backup fallback loop never fail
            // on cleanup.
            log.warn("Failed to delete temporary legacy migration database {}", path, e);
        }
    }

    private static final String LEGACY_DIRECTORY_NAME = "legacy";
}
