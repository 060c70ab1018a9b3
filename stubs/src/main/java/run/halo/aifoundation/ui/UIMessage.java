// Stand-in for the AI Foundation plugin's API: a chat message as the UI shows it.
package run.halo.aifoundation.ui;

import java.util.List;

public record UIMessage<M>(String id, UIMessageRole role, List<TextPart> parts, M metadata) {

    public static <M> UIMessage<M> assistant(String id, List<TextPart> parts) {
        return new UIMessage<>(id, UIMessageRole.ASSISTANT, parts, null);
    }
}
