package run.halo.aipagebuilder;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * The plugin's one Jackson 3 mapper. Instants are written as ISO-8601 text, and unknown
 * properties are ignored so stored documents written by another version still read.
 */
public final class Json {
    public static final JsonMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    private Json() {
    }

    public static String toJson(Object value) {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return MAPPER.readValue(json, type);
    }

    /**
     * Copies the value through its JSON form, so the copy shares no mutable state with it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T value) {
        return value == null ? null : (T) MAPPER.convertValue(value, value.getClass());
    }
}
