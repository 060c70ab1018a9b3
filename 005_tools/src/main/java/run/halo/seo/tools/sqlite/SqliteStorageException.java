/*
 * Unchecked exception for SQLite storage failures, with or without a cause.
 */
package run.halo.seo.tools.sqlite;

public class SqliteStorageException extends RuntimeException {

    public SqliteStorageException(String message) {
        super(message);
    }

    public SqliteStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
