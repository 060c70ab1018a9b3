// Stand-in for the host's field selector: a wrapped query.
package run.halo.app.extension.router.selector;

import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.index.query.Query;

public record FieldSelector(Query query) {

    public static FieldSelector of(Query query) {
        return new FieldSelector(query);
    }

    public FieldSelector andQuery(Query other) {
        return new FieldSelector(Queries.and(query, other));
    }
}
