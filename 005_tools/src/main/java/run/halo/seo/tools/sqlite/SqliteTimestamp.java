/*
 * Formats instants as ISO-8601 UTC text.
 */
package run.halo.seo.tools.sqlite;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

final class SqliteTimestamp {

    /**
     * appendInstant(9) always prints nine fraction digits, so strings for four-digit years share
     * one width.
     */
    private static final DateTimeFormatter FORMATTER = new DateTimeFormatterBuilder()
        .appendInstant(9)
        .toFormatter();

    private SqliteTimestamp() {
    }

    static String format(Instant instant) {
        return FORMATTER.format(instant);
    }
}
