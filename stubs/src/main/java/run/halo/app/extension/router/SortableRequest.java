// Stand-in for the host's list request: the label and field selectors and the sort order read
// from the query parameters (labelSelector=key=value, fieldSelector=field=value,
// sort=field,asc|desc; each may repeat).
package run.halo.app.extension.router;

import java.util.ArrayList;
import org.springframework.data.domain.Sort;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.index.query.Query;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.app.extension.router.selector.LabelSelector;

public class SortableRequest {

    private final ServerWebExchange exchange;

    public SortableRequest(ServerWebExchange exchange) {
        this.exchange = exchange;
    }

    public ListOptions toListOptions() {
        var params = exchange.getRequest().getQueryParams();
        var labels = LabelSelector.builder();
        for (var selector : params.getOrDefault("labelSelector", java.util.List.of())) {
            var pair = split(selector);
            labels.eq(pair[0], pair[1]);
        }
        Query query = null;
        for (var selector : params.getOrDefault("fieldSelector", java.util.List.of())) {
            var pair = split(selector);
            var equal = Queries.equal(pair[0], pair[1]);
            query = query == null ? equal : Queries.and(query, equal);
        }
        var options = new ListOptions().setLabelSelector(labels.build());
        return query == null ? options : options.setFieldSelector(FieldSelector.of(query));
    }

    public Sort getSort() {
        var orders = new ArrayList<Sort.Order>();
        for (var sort : exchange.getRequest().getQueryParams().getOrDefault("sort",
            java.util.List.of())) {
            var parts = sort.split(",");
            var desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1].trim());
            orders.add(desc ? Sort.Order.desc(parts[0].trim()) : Sort.Order.asc(parts[0].trim()));
        }
        return Sort.by(orders);
    }

    private static String[] split(String selector) {
        int eq = selector.indexOf('=');
        if (eq <= 0) {
            throw new ServerWebInputException("Invalid selector: " + selector);
        }
        return new String[] {selector.substring(0, eq), selector.substring(eq + 1)};
    }
}
