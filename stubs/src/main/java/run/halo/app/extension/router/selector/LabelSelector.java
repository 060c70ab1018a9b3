// Stand-in for the host's label selector: every required label must match.
package run.halo.app.extension.router.selector;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record LabelSelector(Map<String, String> equalities) {

    public boolean test(Map<String, String> labels) {
        return equalities.entrySet().stream().allMatch(e -> Objects.equals(
            labels == null ? null : labels.get(e.getKey()), e.getValue()));
    }

    public static LabelSelectorBuilder builder() {
        return new LabelSelectorBuilder();
    }

    public static class LabelSelectorBuilder {

        private final Map<String, String> equalities = new LinkedHashMap<>();

        public LabelSelectorBuilder eq(String key, String value) {
            equalities.put(key, value);
            return this;
        }

        public LabelSelector build() {
            return new LabelSelector(Map.copyOf(equalities));
        }
    }
}
