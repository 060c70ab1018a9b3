package run.halo.aipagebuilder.ai;

/** Run state transition error, classified as a conflict or a forbidden action. */
final class RunTransitionException extends RuntimeException {
    enum Kind { CONFLICT, FORBIDDEN }

    private final Kind kind;

    /**
     * Instances come only from conflict or forbidden, so every one carries a kind.
     */
    private RunTransitionException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    static RunTransitionException conflict(String message) { return new RunTransitionException(Kind.CONFLICT, message); }
    static RunTransitionException forbidden(String message) { return new RunTransitionException(Kind.FORBIDDEN, message); }
    Kind kind() { return kind; }
}
