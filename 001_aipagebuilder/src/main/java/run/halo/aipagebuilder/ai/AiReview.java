package run.halo.aipagebuilder.ai;

import java.util.List;

/**
 * Result of an AI content review: one overall verdict, a summary, and findings that each carry a
 * severity, a category and the file and evidence they refer to.
 */
public record AiReview(Verdict verdict, String summary, List<Finding> findings) {

    public enum Verdict { SAFE, SUSPICIOUS, MALICIOUS }

    public enum Severity { LOW, MEDIUM, HIGH, CRITICAL }

    public enum Category {
        MALICIOUS_SCRIPT, DATA_EXFILTRATION, PHISHING, OBFUSCATION,
        EXTERNAL_RESOURCE, PROMPT_INJECTION, CONTENT_POLICY, OTHER
    }

    public record Finding(
            Severity severity,
            Category category,
            String file,
            String evidence,
            String explanation) {
    }
}
