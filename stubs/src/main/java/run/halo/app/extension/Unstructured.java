// Stand-in for the host's untyped extension: a JSON object held as a map.
package run.halo.app.extension;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.LinkedHashMap;
import java.util.Map;
import run.halo.app.infra.utils.JsonUtils;

public class Unstructured implements Extension {

    public static final ObjectMapper OBJECT_MAPPER = JsonUtils.DEFAULT_JSON_MAPPER;

    private final Map<String, Object> data;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public Unstructured(Map<String, Object> data) {
        this.data = data == null ? new LinkedHashMap<>() : new LinkedHashMap<>(data);
    }

    @JsonValue
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String getApiVersion() {
        return (String) data.get("apiVersion");
    }

    @Override
    public String getKind() {
        return (String) data.get("kind");
    }

    /**
     * Returns a copy: change the metadata through {@link #setMetadata(MetadataOperator)}.
     */
    @Override
    public MetadataOperator getMetadata() {
        var metadata = data.get("metadata");
        return metadata == null ? null : OBJECT_MAPPER.convertValue(metadata, Metadata.class);
    }

    @Override
    public void setMetadata(MetadataOperator metadata) {
        data.put("metadata", OBJECT_MAPPER.convertValue(metadata, Map.class));
    }
}
