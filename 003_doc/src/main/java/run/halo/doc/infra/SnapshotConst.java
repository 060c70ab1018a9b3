/*
 * Holds shared snapshot constants; the empty enum cannot be instantiated.
 */
package run.halo.doc.infra;

public enum SnapshotConst {
    ;

    public static final String RAW_TYPE_MARKDOWN = "markdown";
}
