// Stand-in for the host's query factories.
package run.halo.app.extension.index.query;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class Queries {

    private Queries() {
    }

    public static Query equal(String field, String value) {
        return values -> Objects.equals(values.apply(field), value);
    }

    public static Query in(String field, Collection<String> values) {
        var set = Set.copyOf(values);
        return fieldValues -> set.contains(fieldValues.apply(field));
    }

    public static Query and(Query first, Query... rest) {
        var all = new java.util.ArrayList<Query>();
        all.add(first);
        all.addAll(List.of(rest));
        return values -> all.stream().allMatch(q -> q.test(values));
    }

    public static Query or(Query... queries) {
        var all = List.of(queries);
        return values -> all.stream().anyMatch(q -> q.test(values));
    }

    public static Query not(Query query) {
        return values -> !query.test(values);
    }

    public static Query isNull(String field) {
        return values -> values.apply(field) == null;
    }

    public static Query contains(String field, String value) {
        return values -> {
            var actual = values.apply(field);
            return actual != null && actual.toLowerCase().contains(value.toLowerCase());
        };
    }

    public static Query startsWith(String field, String prefix) {
        return values -> {
            var actual = values.apply(field);
            return actual != null && actual.startsWith(prefix);
        };
    }

    public static Query lessThan(String field, String value) {
        return values -> {
            var actual = values.apply(field);
            return actual != null && actual.compareTo(value) < 0;
        };
    }
}
