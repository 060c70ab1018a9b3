// Stand-in for the host's condition status.
package run.halo.app.infra;

public enum ConditionStatus {
    TRUE,
    FALSE,
    UNKNOWN
}
