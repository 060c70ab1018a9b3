// Stand-in for the AI Foundation plugin's API: a UI chunk in its transport (JSON object) form.
package run.halo.aifoundation.ui;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UIMessageTransportCodec {

    private UIMessageTransportCodec() {
    }

    public static Map<String, Object> chunkToMap(UIMessageChunk chunk) {
        var map = new LinkedHashMap<String, Object>();
        map.put("type", chunk.type());
        map.putAll(chunk.fields());
        return map;
    }
}
