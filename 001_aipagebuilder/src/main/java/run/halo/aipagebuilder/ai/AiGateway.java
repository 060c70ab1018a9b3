package run.halo.aipagebuilder.ai;

import java.util.List;
import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * The plugin's view of the optional AI Foundation: availability, the page chat stream and
 * structured content reviews.
 */
public interface AiGateway {

    Mono<Boolean> available();

    /**
     * Gateways that only know whether a model service is there report that as their status.
     */
    default Mono<AiEndpoint.AiStatus> status() {
        return available().map(available -> available
                ? new AiEndpoint.AiStatus(true, "AI Foundation 已就绪。")
                : new AiEndpoint.AiStatus(false, "AI Foundation 未提供可用的语言模型服务。"));
    }

    Flux<Map<String, Object>> chat(String modelName, List<ChatApi.Turn> history, String prompt,
            PageWorkingCopy copy);

    Mono<AiReview> review(String system, String prompt);

    Mono<AiReview> review(String modelName, String system, String prompt);
}
