/*
 * Serves three console routes: a paged, filterable list of crawl records, the list of supported
 * spider vendors, and crawl statistics for a date range. The list route turns the page, size, sort
 * and fieldSelector query parameters into values within fixed bounds or their defaults. It then
 * asks CrawlRecordStore for one page slice and a total count under the same filters, and derives
 * the paging flags from both. The list and stats routes run their store calls on the bounded
 * elastic scheduler rather than on the request thread.
 */
package run.halo.seo.tools.endpoint;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.seo.tools.crawl.CrawlRecordData;
import run.halo.seo.tools.crawl.CrawlRecordFilter;
import run.halo.seo.tools.crawl.CrawlRecordStore;

@Component
@RequiredArgsConstructor
public class CrawlRecordEndpoint implements CustomEndpoint {


    private static final int DEFAULT_PAGE = 1;
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final int MAX_PAGE_SIZE = 100;

    private final CrawlRecordStore crawlRecordStore;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return RouterFunctions.route()
            .GET("/crawl-records", request -> Mono.fromCallable(() -> {
                // A non-numeric page falls back to 1, and Math.max raises zero or negative values
                // to 1, so page=-3 becomes page 1.
                int page = Math.max(parseInt(request.queryParam("page").orElse(String.valueOf(DEFAULT_PAGE)), DEFAULT_PAGE), DEFAULT_PAGE);
                // A missing or non-numeric size becomes 20, then it is clamped: size=0 gives 20
                // and size=500 gives 100.
                int size = clampPageSize(parseInt(request.queryParam("size").orElse(String.valueOf(DEFAULT_PAGE_SIZE)), DEFAULT_PAGE_SIZE));
                Sort sort = request.queryParam("sort")
                    .map(CrawlRecordEndpoint::parseSort)
                    .orElse(Sort.defaultSort());

                String vendor = null;
                Integer statusCode = null;
                // fieldSelector may repeat. A later value for the same key overwrites an earlier
                // one, and other prefixes are ignored. A non-numeric statusCode becomes null, the
                // same as leaving it out.
                List<String> fieldSelectorValues = request.queryParams().get("fieldSelector");
                if (fieldSelectorValues != null) {
                    for (String fs : fieldSelectorValues) {
                        if (fs.startsWith("spiderVendor=")) {
                            vendor = fs.substring("spiderVendor=".length());
                        } else if (fs.startsWith("statusCode=")) {
                            statusCode = parseIntOrNull(fs.substring("statusCode=".length()));
                        }
                    }
                }

                var slice = crawlRecordStore.listPage(page, size, vendor, statusCode, sort.field(), sort.ascending());
                // The count uses the same vendor and status filters, so the total matches the rows
                // being paged.
                long total = crawlRecordStore.count(vendor, statusCode);
                // For example, 45 records at size 20 gives ceil(2.25) = 3 pages, and 0 records
                // gives 0 pages.
                int totalPages = (int) Math.ceil((double) total / size);
                return buildListResponse(page, size, total, totalPages, slice.items(), slice.hasNext());
            })
                .subscribeOn(Schedulers.boundedElastic())
                .flatMap(response -> ServerResponse.ok().bodyValue(response)))
            .GET("/crawl-records/-/supported-spider-vendor", request ->
                ServerResponse.ok().bodyValue(CrawlRecordFilter.supportedVendors()))
            .GET("/crawl-records/-/stats", request -> Mono.fromCallable(() -> {
                // LocalDate.parse expects ISO yyyy-MM-dd, and a malformed value fails the request.
                // By default the range runs from six days before today through today.
                LocalDate from = request.queryParam("from")
                    .map(LocalDate::parse)
                    .orElse(LocalDate.now().minusDays(6));
                LocalDate to = request.queryParam("to")
                    .map(LocalDate::parse)
                    .orElse(LocalDate.now());
                // The range is capped at 90 days back from the end date, so a from date 120 days
                // before to is moved up to 90 days before it. A from date after to is left
                // unchanged.
                if (from.isBefore(to.minusDays(90))) {
                    from = to.minusDays(90);
                }
                return crawlRecordStore.getStats(from, to);
            })
                .subscribeOn(Schedulers.boundedElastic())
                .flatMap(stats -> ServerResponse.ok().bodyValue(stats)))
            .build();
    }

    private CrawlRecordListResponse buildListResponse(int page, int size, long total, int totalPages,
                                                      List<CrawlRecordData> items, boolean hasNext) {
        CrawlRecordListResponse response = new CrawlRecordListResponse();
        response.setPage(page);
        response.setSize(size);
        response.setTotal(total);
        response.setTotalPages(totalPages);
        response.setFirst(page == 1);
        // last comes from the store's hasNext rather than from totalPages.
        response.setLast(!hasNext);
        response.setHasNext(hasNext);
        response.setHasPrevious(page > 1);
        response.setItems(items);
        return response;
    }

    private static int parseInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static int clampPageSize(int size) {
        // Non-positive sizes fall back to the default rather than to 1.
        if (size < 1) return DEFAULT_PAGE_SIZE;
        return Math.min(size, MAX_PAGE_SIZE);
    }

    private static Integer parseIntOrNull(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * "responseTimeMs,asc" gives responseTimeMs ascending. Any other field becomes crawledAt, and
     * any direction other than a case-insensitive "asc" means descending. Because of the split
     * limit of 2, "crawledAt,asc,x" leaves "asc,x" as the direction, which sorts descending.
     */
    private static Sort parseSort(String value) {
        String[] parts = value.split(",", 2);
        String field = parts.length > 0 ? parts[0] : "crawledAt";
        if (!"responseTimeMs".equals(field) && !"crawledAt".equals(field)) {
            field = "crawledAt";
        }
        boolean ascending = parts.length > 1 && "asc".equalsIgnoreCase(parts[1]);
        return new Sort(field, ascending);
    }

    @Override
    public GroupVersion groupVersion() {
        // The routes above are registered under this API group and version.
        return GroupVersion.parseAPIVersion("console.api.seo.halo.run/v1alpha1");
    }

    private record Sort(String field, boolean ascending) {
        static Sort defaultSort() {
            return new Sort("crawledAt", false);
        }
    }

    @Data
    public static class CrawlRecordListResponse {
        /**
         * Page and size echo the normalized values actually used, not the raw query parameters.
         */
        private int page;
        private int size;
        private long total;
        private int totalPages;
        private boolean first;
        private boolean last;
        private boolean hasNext;
        private boolean hasPrevious;
        private List<CrawlRecordData> items;
    }
}
