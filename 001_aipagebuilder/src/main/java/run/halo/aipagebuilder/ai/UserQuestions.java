/*
 * Validates a set of multiple-choice questions and the user's answers to them, turning loose maps
 * into ChatApi records. schema() describes the expected input as a JSON-Schema-style map. parse()
 * checks a call's arguments against the same limits and creates a new Question with a random id
 * and no answers. answer() later returns a copy of that Question that carries the answers and an
 * answered time. Every rejection reaches the caller as the same HTTP 400 from invalid().
 */
package run.halo.aipagebuilder.ai;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

final class UserQuestions {
    private UserQuestions() {
    }

    /**
     * Built only from Map.of and List.of, so the result is immutable. It caps options at 4 but
     * sets no minimum, leaving the rule of 0 or 2–4 options to parse().
     */
    static Map<String, Object> schema() {
        Map<String, Object> option = Map.of("type", "object",
                "properties", Map.of("id", Map.of("type", "string", "maxLength", 64),
                        "label", Map.of("type", "string", "maxLength", 200)),
                "required", List.of("id", "label"), "additionalProperties", false);
        Map<String, Object> question = Map.of("type", "object", "properties", Map.of(
                "id", Map.of("type", "string", "maxLength", 64),
                "title", Map.of("type", "string", "maxLength", 500),
                "options", Map.of("type", "array", "maxItems", 4, "items", option),
                "allowCustomAnswer", Map.of("type", "boolean")),
                "required", List.of("id", "title", "options", "allowCustomAnswer"),
                "additionalProperties", false);
        return Map.of("type", "object", "properties", Map.of(
                "questions", Map.of("type", "array", "minItems", 1, "maxItems", 3, "items", question)),
                "required", List.of("questions"), "additionalProperties", false);
    }

    static ChatApi.Question parse(Map<String, Object> input) {
        if (input == null || !(input.get("questions") instanceof List<?> questions)
                || questions.isEmpty() || questions.size() > 3) {
            throw invalid();
        }
        var result = new ArrayList<ChatApi.QuestionItem>();
        var ids = new HashSet<String>();
        for (Object raw : questions) {
            // A question needs 2–4 options, or 0 when a custom answer is allowed, and a single
            // option is never accepted. For example, 0 options with allowCustomAnswer false fails,
            // while 0 options with true passes.
            if (!(raw instanceof Map<?, ?> question) || !(question.get("options") instanceof List<?> options)
                    || !(question.get("allowCustomAnswer") instanceof Boolean custom)
                    || options.size() == 1 || options.size() > 4 || options.isEmpty() && !custom) {
                throw invalid();
            }
            var id = text(question.get("id"), 64);
            // Question ids must be unique within the batch because answer() matches each answer to
            // its question by id.
            if (!ids.add(id)) {
                throw invalid();
            }
            var choices = new ArrayList<ChatApi.QuestionOption>();
            var optionIds = new HashSet<String>();
            for (Object rawOption : options) {
                if (!(rawOption instanceof Map<?, ?> option)) {
                    throw invalid();
                }
                var optionId = text(option.get("id"), 64);
                if (!optionIds.add(optionId)) {
                    throw invalid();
                }
                choices.add(new ChatApi.QuestionOption(optionId, text(option.get("label"), 200)));
            }
            result.add(new ChatApi.QuestionItem(id, text(question.get("title"), 500),
                    List.copyOf(choices), custom));
        }
        // The random id identifies this question set; the answers and the answered time stay null
        // until answer() fills them.
        return new ChatApi.Question(UUID.randomUUID().toString(), List.copyOf(result), null,
                Instant.now(), null);
    }

    static ChatApi.Question answer(ChatApi.Question question, ChatApi.AnswerRequest request) {
        // Exactly one answer per question is required, so with 3 questions both 2 and 4 answers
        // are rejected. Together with the duplicate-id check below, this means every question is
        // answered exactly once.
        if (request == null || request.answers() == null
                || request.answers().size() != question.questions().size()) {
            throw invalid();
        }
        var answers = new ArrayList<ChatApi.AnswerItem>();
        var ids = new HashSet<String>();
        for (var answer : request.answers()) {
            if (answer == null || !ids.add(answer.questionId())) {
                throw invalid();
            }
            var item = question.questions().stream()
                    .filter(candidate -> candidate.id().equals(answer.questionId()))
                    .findFirst().orElseThrow(UserQuestions::invalid);
            var optionId = answer.optionId();
            var value = answer.text();
            if (optionId != null && item.options().stream()
                    .noneMatch(option -> option.id().equals(optionId))) {
                throw invalid();
            }
            // Free text is accepted only on questions with allowCustomAnswer and is capped at 2000
            // characters; an answer may give both an option id and text.
            if (value != null && (!item.allowCustomAnswer() || value.length() > 2000)) {
                throw invalid();
            }
            // Each answer must carry either a known option id or non-blank text.
            if (optionId == null && (value == null || value.isBlank())) {
                throw invalid();
            }
            answers.add(new ChatApi.AnswerItem(item.id(), optionId, value));
        }
        return new ChatApi.Question(question.id(), question.questions(),
                List.copyOf(answers), question.createdAt(), Instant.now());
    }

    /**
     * Shared field check: a value that is not a String, is blank or is too long fails, for example
     * a 65-character id against a max of 64.
     */
    private static String text(Object value, int max) {
        if (!(value instanceof String text) || text.isBlank() || text.length() > max) {
            throw invalid();
        }
        return text;
    }

    private static ResponseStatusException invalid() {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "问题或答案格式无效：每次 1–3 题，每题 2–4 个选项或自由文本，答案最多 2000 字符");
    }
}
