package run.halo.post.resrict.read.starter.constant;

/**
 * The values of a post's {@code restrict_type} annotation.
 */
public enum RestrictType {
    pay,
    answer
}
