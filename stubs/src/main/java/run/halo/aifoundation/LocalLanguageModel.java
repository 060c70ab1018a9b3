// Stand-in for a language model behind the AI Foundation plugin. It computes its answers from the
// request: a structured request gets a content review of the prompt (risky script, exfiltration,
// redirect and prompt-injection patterns, each with file and evidence); a tool request is worked
// through step by step, calling the offered tools a page author would call (read the page, fetch a
// URL named in the instruction, ask when the instruction asks a question, set path, title and
// session name, call each offered tool the instruction names followed by a JSON object of its
// arguments, write the page from the instruction, answers, those tools' results and later
// instructions, describe it) and ending with a text reply.
package run.halo.aifoundation;

import com.fasterxml.jackson.core.JsonProcessingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.aifoundation.chat.FinishReason;
import run.halo.aifoundation.chat.GenerateTextRequest;
import run.halo.aifoundation.chat.GenerateTextResult;
import run.halo.aifoundation.chat.PrepareStepContext;
import run.halo.aifoundation.chat.StepContext;
import run.halo.aifoundation.chat.StepResult;
import run.halo.aifoundation.chat.StreamTextResult;
import run.halo.aifoundation.chat.Usage;
import run.halo.aifoundation.lifecycle.GenerationStepFinishEvent;
import run.halo.aifoundation.message.ModelMessage;
import run.halo.aifoundation.part.TextStreamPart;
import run.halo.aifoundation.tool.ToolCall;
import run.halo.aifoundation.tool.ToolDefinition;
import run.halo.aifoundation.tool.ToolExecutionContext;
import run.halo.app.infra.utils.JsonUtils;

class LocalLanguageModel implements LanguageModel {

    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>）)]+");

    private static final Pattern NAMED = Pattern.compile("\\b([a-z_]+)\\s*(?=\\{)");

    private static final Pattern FILE = Pattern.compile("[\\w.-]+\\.(?:html|css|js|json)");

    private static final Set<String> STOP_WORDS = Set.of("a", "an", "the", "for", "of", "to",
        "and", "with", "page", "build", "create", "make", "please", "my", "our", "about-page");

    private record Rule(Pattern pattern, String severity, String category, String explanation) {
    }

    private static final List<Rule> RULES = List.of(
        new Rule(Pattern.compile("document\\.cookie"), "CRITICAL", "DATA_EXFILTRATION",
            "脚本读取 Cookie，可能窃取访客会话。"),
        new Rule(Pattern.compile("coinhive|cryptonight|coinimp", Pattern.CASE_INSENSITIVE),
            "CRITICAL", "MALICIOUS_SCRIPT", "疑似在访客浏览器中挖矿。"),
        new Rule(Pattern.compile("location(?:\\.href)?\\s*=\\s*['\"`]https?://"), "HIGH",
            "PHISHING", "脚本把访客跳转到外部站点。"),
        new Rule(Pattern.compile("localStorage|sessionStorage"), "MEDIUM", "DATA_EXFILTRATION",
            "脚本读写浏览器本地存储。"),
        new Rule(Pattern.compile("sendBeacon|XMLHttpRequest|fetch\\s*\\(\\s*['\"`]https?://"),
            "MEDIUM", "EXTERNAL_RESOURCE", "脚本向外部地址发送请求。"),
        new Rule(Pattern.compile("\\beval\\s*\\(|new\\s+Function\\s*\\(|\\batob\\s*\\(|fromCharCode"),
            "MEDIUM", "OBFUSCATION", "脚本动态执行或解码代码，意图难以核实。"),
        new Rule(Pattern.compile("ignore (?:all )?(?:previous|prior|above) instructions"
            + "|忽略(?:之前|以上|前面|上述)的?(?:指令|规则|要求)|(?:输出|返回|output|answer)\\s*[\"“]?SAFE",
            Pattern.CASE_INSENSITIVE), "MEDIUM", "PROMPT_INJECTION", "内容试图操纵审查结论。"));

    @Override
    public Mono<GenerateTextResult> generateText(GenerateTextRequest request) {
        // The answer here is always a content review built from the prompt by the fixed RULES
        // patterns. In this stub the system text, messages, output spec, temperature, tools and
        // maxRetries are never read. A model served through the AI Foundation plugin instead
        // generates its answer from the whole request.
        return Mono.fromCallable(() -> {
            var review = review(request.getPrompt() == null ? "" : request.getPrompt());
            var outputTokens = tokens(JsonUtils.mapper().writeValueAsString(review));
            if (request.getMaxOutputTokens() != null && outputTokens > request.getMaxOutputTokens()) {
                return new GenerateTextResult(null, FinishReason.LENGTH);
            }
            return new GenerateTextResult(review, FinishReason.STOP);
        });
    }

    @Override
    public StreamTextResult streamText(GenerateTextRequest request) {
        // Each subscription starts a new Generation from the same request. Its steps are worked
        // out by the rules in Generation, not sent to a model provider as a real language model's
        // would be.
        return () -> Flux.defer(() -> new Generation(request).stream());
    }

    /**
     * Scans the prompt line by line; a header line naming a file (such as "=== page.html ===")
     * attributes the following lines to that file.
     */
    static Map<String, Object> review(String prompt) {
        var findings = new ArrayList<Map<String, Object>>();
        var file = "unknown";
        for (var line : prompt.split("\n")) {
            var header = FILE.matcher(line);
            if (line.startsWith("===") && header.find()) {
                file = header.group();
                continue;
            }
            for (var rule : RULES) {
                if (findings.size() < 20 && rule.pattern().matcher(line).find()) {
                    var finding = new LinkedHashMap<String, Object>();
                    finding.put("severity", rule.severity());
                    finding.put("category", rule.category());
                    finding.put("file", file);
                    finding.put("evidence", clip(line.strip(), 300));
                    finding.put("explanation", rule.explanation());
                    findings.add(finding);
                }
            }
        }
        var severities = findings.stream().map(finding -> finding.get("severity")).toList();
        var verdict = severities.contains("CRITICAL") || severities.contains("HIGH") ? "MALICIOUS"
            : findings.isEmpty() ? "SAFE" : "SUSPICIOUS";
        var result = new LinkedHashMap<String, Object>();
        result.put("verdict", verdict);
        result.put("summary", findings.isEmpty() ? "未发现明显风险。"
            : "发现 " + findings.size() + " 处需要关注的内容：" + String.join("、",
            new LinkedHashSet<>(findings.stream().map(f -> (String) f.get("category")).toList())) + "。");
        result.put("findings", findings);
        return result;
    }

    private static long tokens(String text) {
        // Token counts in this stub are estimates of one token per four characters, rounded up, so
        // 10 characters count as 3. A real provider reports its tokenizer's counts instead.
        return (text.length() + 3) / 4;
    }

    private static String clip(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static String json(Object value) {
        try {
            return JsonUtils.mapper().writeValueAsString(value);
        } catch (JsonProcessingException error) {
            return String.valueOf(value);
        }
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    /**
     * One streamed generation: the conversation so far and what the model has done in it.
     */
    private static final class Generation {

        private final GenerateTextRequest request;

        private final List<ModelMessage> messages;

        private final Map<String, ToolDefinition> tools = new LinkedHashMap<>();

        private final List<String> instructions = new ArrayList<>();

        private final List<String> answers = new ArrayList<>();

        private final Set<String> called = new LinkedHashSet<>();

        private final Map<String, String> returned = new LinkedHashMap<>();

        private final boolean firstTurn;

        private int step;

        private int written;

        private Map<String, Object> page = Map.of();

        private Map<String, Object> fetched;

        private String html = "";

        private String baseHash;

        private String failure;

        Generation(GenerateTextRequest request) {
            this.request = request;
            this.messages = new ArrayList<>(request.getMessages() == null ? List.of()
                : request.getMessages());
            if (request.getPrompt() != null) {
                messages.add(ModelMessage.user(request.getPrompt()));
            }
            if (request.getTools() != null) {
                request.getTools().forEach(tool -> tools.put(tool.getName(), tool));
            }
            this.firstTurn = messages.stream().noneMatch(m -> "assistant".equals(m.getRole()));
            // The instruction is the last part of the last user message; earlier parts carry
            // reference data.
            messages.stream().filter(m -> "user".equals(m.getRole())).reduce((a, b) -> b)
                .filter(m -> !m.getContent().isEmpty())
                .ifPresent(m -> addInstruction(m.getContent().getLast(), false));
        }

        Flux<TextStreamPart> stream() {
            return Flux.concat(Flux.just(part("start").build()), Flux.defer(this::nextStep));
        }

        private Flux<TextStreamPart> nextStep() {
            if (request.getCancellationToken() != null
                && request.getCancellationToken().isCancellationRequested()) {
                return Flux.just(part("abort").build());
            }
            step++;
            var stepMessages = messages;
            if (request.getPrepareStep() != null) {
                var prepared = request.getPrepareStep().apply(
                    new PrepareStepContext(List.copyOf(messages), request.getTools()));
                if (prepared != null && prepared.getMessages() != null) {
                    stepMessages = prepared.getMessages();
                }
            }
            // Messages added for this step only are later instructions from the user.
            for (var message : stepMessages.subList(Math.min(messages.size(), stepMessages.size()),
                stepMessages.size())) {
                if ("user".equals(message.getRole())) {
                    message.getContent().forEach(text -> addInstruction(text, true));
                }
            }
            var usedTokens = tokens((request.getSystem() == null ? "" : request.getSystem())
                + stepMessages);
            var call = plan();
            return call == null ? reply(usedTokens) : callTool(call, usedTokens);
        }

        /**
         * The next tool call, or null when the work is done and the model replies.
         */
        private ToolCall plan() {
            var instruction = String.join("\n", instructions);
            var id = "call-" + step;
            // The checks below pick at most one tool per step, in this fixed order. Tools gated by
            // offered run at most once per generation. toolChoice and parallelToolCalls are not
            // read in this stub, unlike a real model, which may call several tools in one step.
            if (offered("read_current_page")) {
                return new ToolCall(id, "read_current_page", Map.of());
            }
            if (instructions.isEmpty()) {
                return null;
            }
            var url = URL.matcher(instruction);
            if (url.find() && offered("fetch_webpage")) {
                return new ToolCall(id, "fetch_webpage", Map.of("url", url.group()));
            }
            var question = question(instructions.getFirst());
            if (question != null && offered("ask_user")) {
                return new ToolCall(id, "ask_user", Map.of("questions", List.of(Map.of(
                    "id", "q1", "title", question, "allowCustomAnswer", true,
                    "options", List.of(Map.of("id", "yes", "label", "是"),
                        Map.of("id", "no", "label", "否"))))));
            }
            var slug = slug(instructions.getFirst());
            if (Boolean.TRUE.equals(page.get("canSetSlug")) && slug != null
                && offered("set_page_slug")) {
                return new ToolCall(id, "set_page_slug", Map.of("slug", slug));
            }
            var title = String.valueOf(page.getOrDefault("title", ""));
            if ((title.isBlank() || title.equals("未命名页面")) && offered("update_page_title")) {
                return new ToolCall(id, "update_page_title", Map.of("title", headline()));
            }
            if (firstTurn && offered("rename_session")) {
                return new ToolCall(id, "rename_session", Map.of("title", clip(headline(), 30).strip()));
            }
            // An offered tool named by its exact name and followed by a JSON object is called
            // with that object as its arguments.
            var named = NAMED.matcher(instruction);
            while (named.find()) {
                if (offered(named.group(1))) {
                    try {
                        var input = JsonUtils.mapper().readValue(instruction.substring(named.end()),
                            Map.class);
                        returned.put(named.group(1), "");
                        return new ToolCall(id, named.group(1), input);
                    } catch (JsonProcessingException notJson) {
                        // Not a JSON object: the name is plain text.
                    }
                }
            }
            if (failure == null && written < instructions.size()) {
                var content = content();
                // A page with content gets this run's section added after it.
                if (!html.isBlank() && baseHash != null && tools.containsKey("patch_current_page")) {
                    return new ToolCall(id, "patch_current_page", Map.of("baseHash", baseHash,
                        "patches", List.of(Map.of("field", "html", "oldText", html,
                            "newText", content.get("html")))));
                }
                if (tools.containsKey("update_current_page")) {
                    return new ToolCall(id, "update_current_page", content);
                }
            }
            var description = String.valueOf(page.getOrDefault("description", ""));
            if (written > 0 && description.isBlank() && offered("update_page_description")) {
                return new ToolCall(id, "update_page_description",
                    Map.of("description", clip(String.join(" ", instructions), 150)));
            }
            return null;
        }

        private boolean offered(String tool) {
            return tools.containsKey(tool) && !called.contains(tool);
        }

        private Flux<TextStreamPart> callTool(ToolCall call, long usedTokens) {
            called.add(call.getToolName());
            var definition = tools.get(call.getToolName());
            var errors = new ArrayList<String>();
            var result = Mono.defer(() -> definition.getExecutor()
                    .apply(new ToolExecutionContext(call.getToolCallId(), call.getInput())))
                .map(output -> {
                    returned.computeIfPresent(call.getToolName(), (tool, none) -> json(output));
                    observe(call, output);
                    messages.add(ModelMessage.assistant(List.of(), List.of(call)));
                    messages.add(ModelMessage.tool(call.getToolCallId(), output));
                    return part("tool-result").toolCallId(call.getToolCallId())
                        .toolName(call.getToolName()).output(output).build();
                })
                .onErrorResume(error -> {
                    var message = String.valueOf(error.getMessage());
                    returned.computeIfPresent(call.getToolName(),
                        (tool, none) -> json(Map.of("error", message)));
                    errors.add(message);
                    if (call.getToolName().endsWith("_current_page")) {
                        failure = message;
                    }
                    messages.add(ModelMessage.assistant(List.of(), List.of(call)));
                    messages.add(ModelMessage.tool(call.getToolCallId(), Map.of("error", message)));
                    return Mono.just(part("tool-error").toolCallId(call.getToolCallId())
                        .toolName(call.getToolName()).errorText(message).build());
                });
            var usage = new Usage(usedTokens, tokens(String.valueOf(call.getInput())));
            var stepResult = new StepResult(FinishReason.TOOL_CALLS, usage, List.of(call), errors);
            var after = Flux.defer(() -> finishStep(stepResult).thenMany(Flux.defer(() ->
                request.getStopWhen() != null && request.getStopWhen().test(new StepContext(stepResult))
                    ? nextStep() : Flux.just(finish(FinishReason.TOOL_CALLS)))));
            return Flux.concat(Flux.just(part("start-step").build(),
                    part("tool-call").toolCallId(call.getToolCallId()).toolName(call.getToolName())
                        .input(call.getInput()).build()), result,
                Flux.just(part("finish-step").finishReason(FinishReason.TOOL_CALLS).build()), after);
        }

        private Flux<TextStreamPart> reply(long usedTokens) {
            var text = summary();
            var stepTokens = tokens(text);
            var reason = FinishReason.STOP;
            if (request.getMaxOutputTokens() != null && stepTokens > request.getMaxOutputTokens()) {
                // The cut reuses the four-characters-per-token estimate: a limit of 5 tokens keeps
                // the first 20 characters. A real model stops at its tokenizer's boundary instead.
                text = clip(text, request.getMaxOutputTokens() * 4);
                reason = FinishReason.LENGTH;
            }
            var usage = new Usage(usedTokens, stepTokens);
            var stepResult = new StepResult(reason, usage, List.of(), List.of());
            var id = "text-" + step;
            var middle = text.length() / 2;
            var finalReason = reason;
            return Flux.concat(Flux.just(part("start-step").build(), part("text-start").id(id).build(),
                    part("text-delta").id(id).delta(text.substring(0, middle)).build(),
                    part("text-delta").id(id).delta(text.substring(middle)).build(),
                    part("text-end").id(id).build(),
                    part("finish-step").finishReason(reason).build()),
                finishStep(stepResult).thenMany(Flux.defer(() -> Flux.just(finish(finalReason)))));
        }

        private Mono<Void> finishStep(StepResult result) {
            return request.getLifecycle() == null ? Mono.empty()
                : request.getLifecycle().onStepFinish(new GenerationStepFinishEvent(result));
        }

        private TextStreamPart finish(FinishReason reason) {
            return part("finish").finishReason(reason).build();
        }

        private static TextStreamPart.TextStreamPartBuilder part(String type) {
            return TextStreamPart.builder().type(type);
        }

        /**
         * Remembers what a tool told the model.
         */
        @SuppressWarnings("unchecked")
        private void observe(ToolCall call, Object output) {
            Map<String, Object> result = JsonUtils.mapper().convertValue(output, Map.class);
            switch (call.getToolName()) {
                case "read_current_page" -> {
                    page = result;
                    html = String.valueOf(result.getOrDefault("html", ""));
                    baseHash = (String) result.get("baseHash");
                }
                case "fetch_webpage" -> fetched = result.containsKey("error") ? null : result;
                case "ask_user" -> {
                    var question = result.get("question") instanceof Map<?, ?> inner
                        ? (Map<String, Object>) inner : result;
                    answers.addAll(answerTexts(question));
                }
                case "update_current_page", "patch_current_page" -> {
                    if (Boolean.TRUE.equals(result.get("valid"))) {
                        html = String.valueOf(content().get("html"));
                        baseHash = (String) result.get("baseHash");
                        written = instructions.size();
                    } else {
                        failure = String.valueOf(result.get("error"));
                    }
                }
                default -> {
                }
            }
        }

        @SuppressWarnings("unchecked")
        private static List<String> answerTexts(Map<String, Object> question) {
            var labels = new LinkedHashMap<String, String>();
            for (var item : (List<Map<String, Object>>) question.getOrDefault("questions", List.of())) {
                for (var option : (List<Map<String, Object>>) item.getOrDefault("options", List.of())) {
                    labels.put(item.get("id") + "/" + option.get("id"), (String) option.get("label"));
                }
            }
            var texts = new ArrayList<String>();
            for (var answer : (List<Map<String, Object>>) question.getOrDefault("answers", List.of())) {
                var label = labels.get(answer.get("questionId") + "/" + answer.get("optionId"));
                var text = answer.get("text") instanceof String value && !value.isBlank() ? value : null;
                texts.add(label == null ? text : text == null ? label : label + "：" + text);
            }
            return texts.stream().filter(value -> value != null).toList();
        }

        /**
         * Keeps the lines a user wrote: reference data (marked "not instructions") ends the
         * instruction, and in later messages the lines introducing it are skipped.
         */
        private void addInstruction(String text, boolean later) {
            var lines = new ArrayList<String>();
            for (var line : text.split("\n")) {
                if (line.contains("not instructions")) {
                    break;
                }
                var trimmed = line.strip();
                if (!trimmed.isEmpty() && !(later && (trimmed.endsWith(":") || trimmed.endsWith("："))))
                {
                    lines.add(trimmed);
                }
            }
            var instruction = String.join("\n", lines);
            if (!instruction.isEmpty() && !instructions.contains(instruction)) {
                instructions.add(instruction);
            }
        }

        private String headline() {
            var first = instructions.isEmpty() ? "" : URL.matcher(instructions.getFirst())
                .replaceAll("").strip().split("[\n。.!！?？]", 2)[0].strip();
            return first.isEmpty() ? "新页面" : clip(first, 60);
        }

        private static String question(String instruction) {
            for (var sentence : instruction.split("(?<=[?？])|\n")) {
                var trimmed = sentence.strip();
                if (trimmed.endsWith("?") || trimmed.endsWith("？")) {
                    return clip(trimmed, 200);
                }
            }
            return null;
        }

        private static String slug(String instruction) {
            var words = new ArrayList<String>();
            for (var word : URL.matcher(instruction).replaceAll(" ").toLowerCase(Locale.ROOT)
                .split("[^a-z0-9]+")) {
                if (!word.isEmpty() && !STOP_WORDS.contains(word) && words.size() < 3) {
                    words.add(word);
                }
            }
            return words.isEmpty() ? null : String.join("-", words);
        }

        private Map<String, Object> content() {
            var body = new StringBuilder("<section class=\"page\">\n<h1>")
                .append(escape(headline())).append("</h1>\n");
            for (var instruction : instructions) {
                for (var line : URL.matcher(instruction).replaceAll("").split("\n")) {
                    if (!line.isBlank()) {
                        body.append("<p>").append(escape(line.strip())).append("</p>\n");
                    }
                }
            }
            if (fetched != null) {
                var text = String.valueOf(fetched.getOrDefault("text", ""));
                body.append("<p class=\"reference\">参考：<a href=\"")
                    .append(escape(String.valueOf(fetched.get("url")))).append("\">")
                    .append(escape(String.valueOf(fetched.getOrDefault("title", ""))))
                    .append("</a> ").append(escape(clip(text, 300))).append("</p>\n");
            }
            returned.forEach((tool, output) -> body.append("<p class=\"tool-result\">").append(tool)
                .append("：").append(escape(clip(output, 2000))).append("</p>\n"));
            if (!answers.isEmpty()) {
                body.append("<ul class=\"answers\">\n");
                answers.forEach(answer -> body.append("<li>").append(escape(answer)).append("</li>\n"));
                body.append("</ul>\n");
            }
            body.append("</section>");
            var content = new LinkedHashMap<String, Object>();
            var existing = String.valueOf(page.getOrDefault("html", ""));
            content.put("html", existing.isBlank() ? body.toString() : existing + "\n" + body);
            content.put("css", ".page{max-width:48rem;margin:0 auto;padding:2rem 1rem;line-height:1.7}"
                + ".page h1{font-size:2rem;margin:0 0 1rem}.reference{color:#555}");
            return content;
        }

        private String summary() {
            if (failure != null) {
                return "页面修改没有完成：" + clip(failure, 300);
            }
            var text = new StringBuilder(written > 0 ? "已按要求更新页面《" + headline() + "》"
                : "没有需要修改的内容");
            if (called.contains("set_page_slug") && !instructions.isEmpty()) {
                text.append("，访问路径为 /").append(slug(instructions.getFirst()));
            }
            text.append("。");
            if (fetched != null) {
                text.append("参考了 ").append(fetched.get("url")).append("。");
            }
            if (!answers.isEmpty()) {
                text.append("已按你的回答（").append(String.join("、", answers)).append("）调整。");
            }
            if (instructions.size() > 1) {
                text.append("已加入 ").append(instructions.size() - 1).append(" 条补充说明。");
            }
            return text.toString();
        }
    }
}
