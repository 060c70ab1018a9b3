// Stand-in for the AI Foundation plugin's API: UI messages to model messages.
package run.halo.aifoundation.ui;

import java.util.List;
import run.halo.aifoundation.message.ModelMessage;

public final class UIMessageConverters {

    private UIMessageConverters() {
    }

    /**
     * Each message keeps its text parts in order.
     */
    public static List<ModelMessage> toModelMessages(List<UIMessage<Void>> messages) {
        return messages.stream().map(message -> {
            var texts = message.parts().stream().map(TextPart::text).toList();
            return message.role() == UIMessageRole.USER ? ModelMessage.user(texts)
                : ModelMessage.assistant(texts, List.of());
        }).toList();
    }
}
