/*
 * Implements AiGateway by delegating to a FoundationBridge that is loaded reflectively, but only
 * after confirming that the ai-foundation plugin is installed with a version in the required
 * range. Every call repeats the version check and, when it passes, constructs a new bridge. When
 * the plugin is absent or too old, or the bridge cannot be loaded, status reports unavailable with
 * a message, chat fails with MODEL_UNAVAILABLE and both review methods fail with UNAVAILABLE.
 */
package run.halo.aipagebuilder.ai;

import java.util.List;
import java.util.Map;

import org.pf4j.DefaultVersionManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;

/**
 * The ai-foundation dependency is optional. The bridge to it is only loaded reflectively
 * after a compatible ai-foundation plugin has been found.
 */
@Component
public class OptionalAiGateway implements AiGateway {

    private final ExtensionGetter extensions;
    private final ClassLoader classLoader;
    private final ReactiveExtensionClient client;

    @Autowired
    public OptionalAiGateway(ExtensionGetter extensions, ReactiveExtensionClient client) {
        this.extensions = extensions;
        this.client = client;
        // The plugin's own class loader is the one used to look up the ai-foundation API and the
        // bridge class.
        this.classLoader = OptionalAiGateway.class.getClassLoader();
    }

    /**
     * A missing plugin, a missing spec or version, a version outside the range, or a fetch error
     * all give false instead of an error; defer makes the fetch run afresh on each subscription.
     */
    private Mono<Boolean> compatible() {
        return Mono.defer(() -> client.fetch(Plugin.class, REQUIRED_PLUGIN))
            .map(plugin -> plugin.getSpec() != null
                && plugin.getSpec().getVersion() != null
                && new DefaultVersionManager()
                .checkVersionConstraint(plugin.getSpec().getVersion(), REQUIRED_VERSION))
            .defaultIfEmpty(false)
            .onErrorReturn(false);
    }

    private static final String REQUIRED_PLUGIN = "ai-foundation";
    /**
     * A version constraint checked by pf4j: 1.4.0 passes, while 1.1.0 and 2.0.0 do not.
     */
    private static final String REQUIRED_VERSION = ">=1.1.1 & <2.0.0";

    /**
     * Returns null when the API or the bridge cannot be loaded or constructed.
     */
    private AiGateway bridge() {
        try {
            // Probes for the ai-foundation API without initialising it, so its absence surfaces
            // here as an exception; LinkageError also catches class-definition failures raised
            // while the bridge class is initialised.
            Class.forName("run.halo.aifoundation.AiModelService", false, classLoader);
            var type = Class.forName(
                "run.halo.aipagebuilder.ai.FoundationBridge",
                true,
                classLoader
            );
            return (AiGateway) type.getConstructor(ExtensionGetter.class)
                .newInstance(extensions);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    @Override
    public Mono<Boolean> available() {
        return status().map(AiEndpoint.AiStatus::available);
    }

    @Override
    public Mono<AiEndpoint.AiStatus> status() {
        return compatible().flatMap(compatible -> {
            if (!Boolean.TRUE.equals(compatible)) {
                return Mono.just(new AiEndpoint.AiStatus(
                    false,
                    "请安装或升级 AI Foundation 至 1.1.1 或以上的 1.x 版本。"
                ));
            }
            var bridge = bridge();
            return bridge == null
                ? Mono.just(new AiEndpoint.AiStatus(
                    false, "AI Foundation API 不可用，请重新启用 AI Page Builder。"
                ))
                : bridge.status();
        }).onErrorReturn(new AiEndpoint.AiStatus(false, "AI Foundation 暂不可用。"));
    }

    @Override
    public Flux<Map<String, Object>> chat(
        String modelName,
        List<ChatApi.Turn> history,
        String prompt,
        PageWorkingCopy copy
    ) {
        return compatible().flatMapMany(compatible -> {
            // An incompatible plugin and a failed bridge load both end in the same
            // MODEL_UNAVAILABLE error.
            var bridge = Boolean.TRUE.equals(compatible) ? bridge() : null;
            return bridge == null
                ? Flux.error(new AiGenerationException(
                    AiGenerationException.Reason.MODEL_UNAVAILABLE
                ))
                : bridge.chat(modelName, history, prompt, copy);
        });
    }

    @Override
    public Mono<AiReview> review(String system, String prompt) {
        // Without a bridge the review fails with UNAVAILABLE; the overload below does the same but
        // also passes a model name to the bridge.
        return compatible().flatMap(compatible -> {
            var bridge = Boolean.TRUE.equals(compatible) ? bridge() : null;
            return bridge == null
                ? Mono.error(new AiReviewException(AiReviewException.Reason.UNAVAILABLE))
                : bridge.review(system, prompt);
        });
    }

    @Override
    public Mono<AiReview> review(
        String modelName,
        String system,
        String prompt
    ) {
        return compatible().flatMap(compatible -> {
            var bridge = Boolean.TRUE.equals(compatible) ? bridge() : null;
            return bridge == null
                ? Mono.error(new AiReviewException(AiReviewException.Reason.UNAVAILABLE))
                : bridge.review(modelName, system, prompt);
        });
    }
}
