package run.halo.post.resrict.read.starter.constant;

/**
 * A scan code is issued as init and becomes completed once its reply code is verified.
 */
public enum ScanStatus {
    init,
    completed
}
