// Stand-in for the host's field query, evaluated in memory against an object's field values.
package run.halo.app.extension.index.query;

import java.util.function.Function;

@FunctionalInterface
public interface Query {

    /**
     * Tests one object; {@code fieldValue} gives the value of a field path or index name, or null.
     */
    boolean test(Function<String, String> fieldValue);

    default Query and(Query other) {
        return Queries.and(this, other);
    }
}
