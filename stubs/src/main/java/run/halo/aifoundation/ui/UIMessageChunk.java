// Stand-in for the AI Foundation plugin's API: one chunk of a UI message stream.
package run.halo.aifoundation.ui;

import java.util.Map;

public record UIMessageChunk(String type, Map<String, Object> fields) {
}
