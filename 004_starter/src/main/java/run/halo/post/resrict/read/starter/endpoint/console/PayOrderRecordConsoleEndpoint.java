/*
 * Serves the console API for pay order records. The search route wraps the request in
 * PayOrderRecordQuery and hands it to the record service. From that object the service can read
 * the page, the size, a filter predicate and a sort order. The cancel and delete routes pass the
 * path name to the service and return the record it emits. The static helpers intParam and
 * containsIgnoreCase are package-visible, and the provider settings endpoint reuses intParam.
 */
package run.halo.post.resrict.read.starter.endpoint.console;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.PATH;
import static io.swagger.v3.oas.annotations.enums.ParameterIn.QUERY;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import java.util.Comparator;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;
import run.halo.post.resrict.read.starter.service.PayOrderRecordService;

/**
 * Console endpoint for the pay orders: search, cancel a pending one, delete a canceled one.
 */
@Component
@RequiredArgsConstructor
public class PayOrderRecordConsoleEndpoint implements CustomEndpoint {
    /**
     * Groups these operations under one tag in the generated API docs.
     */
    private static final String tag = "console.post.restrict.halo.run/v1alpha1/PayOrderRecord";
    private final PayOrderRecordService recordService;

    @Override
    public GroupVersion groupVersion() {
        // The API group and version these routes are registered under.
        return GroupVersion.parseAPIVersion("console.post.restrict.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Each route answers 200 with whatever the service emits. Errors from the service pass
        // through unchanged. An empty result yields no mapped 404 here, unlike the provider
        // settings endpoint.
        return SpringdocRouteBuilder.route()
            .GET("/payorderrecords", request -> recordService.search(new PayOrderRecordQuery(request))
                    .flatMap(result -> ServerResponse.ok().bodyValue(result)),
                builder -> builder.operationId("SearchV1alpha1PayOrderRecord")
                    .tag(tag)
                    .description("查询付费记录")
                    .parameter(parameterBuilder().in(QUERY).name("page").implementation(Integer.class))
                    .parameter(parameterBuilder().in(QUERY).name("size").implementation(Integer.class))
                    .parameter(parameterBuilder().in(QUERY).name("keyword")
                        .description("记录名、用户或文章名"))
                    .parameter(parameterBuilder().in(QUERY).name("status")
                        .description("pending, paid or canceled"))
                    .response(responseBuilder().implementation(ListResult.class))
            )
            .PUT("/payorderrecords/{name}/cancel", request -> recordService.cancel(request.pathVariable("name"))
                    .flatMap(record -> ServerResponse.ok().bodyValue(record)),
                builder -> builder.operationId("CancelV1alpha1PayOrderRecord")
                    .tag(tag)
                    .description("取消待支付的付费记录")
                    .parameter(parameterBuilder().in(PATH).required(true).name("name"))
                    .response(responseBuilder().implementation(PayOrderRecord.class))
            )
            .DELETE("/payorderrecords/{name}", request -> recordService.delete(request.pathVariable("name"))
                    .flatMap(record -> ServerResponse.ok().bodyValue(record)),
                builder -> builder.operationId("DeleteV1alpha1PayOrderRecord")
                    .tag(tag)
                    .description("删除已取消的付费记录")
                    .parameter(parameterBuilder().in(PATH).required(true).name("name"))
                    .response(responseBuilder().implementation(PayOrderRecord.class))
            )
            .build();
    }

    /**
     * The search's query parameters: page (1-based, default 1), size (default 10, 0 = all),
     * keyword (record name, owner or object name, ignoring case) and status; newest first.
     */
    public static class PayOrderRecordQuery {
        /**
         * Parameters are read from the request on every getter call, not copied at construction.
         */
        private final ServerRequest request;

        public PayOrderRecordQuery(ServerRequest request) {
            this.request = request;
        }

        public int getPage() {
            return intParam(request, "page", 1);
        }

        public int getSize() {
            return intParam(request, "size", 10);
        }

        /**
         * Status and keyword are combined with AND, and the three keyword fields with OR. For
         * example, status=paid&keyword=ADM matches a paid record owned by admin. Blank parameters
         * count as absent.
         */
        public Predicate<PayOrderRecord> toPredicate() {
            String keyword = request.queryParam("keyword").filter(StringUtils::hasText).orElse(null);
            String status = request.queryParam("status").filter(StringUtils::hasText).orElse(null);
            // String.valueOf turns a null status into "null" instead of throwing.
            return record -> (status == null || String.valueOf(record.getSpec().getStatus()).equals(status))
                && (keyword == null || containsIgnoreCase(record.getMetadata().getName(), keyword)
                || containsIgnoreCase(record.getSpec().getOwner(), keyword)
                || containsIgnoreCase(record.getSpec().getObjId(), keyword));
        }

        public Comparator<PayOrderRecord> toComparator() {
            // Newest first by creation time, with records lacking a timestamp placed last.
            return Comparator.comparing((PayOrderRecord record) -> record.getMetadata().getCreationTimestamp(),
                Comparator.nullsLast(Comparator.reverseOrder()));
        }
    }

    static boolean containsIgnoreCase(String text, String keyword) {
        // The commons-lang3 check returns false for a null text, so a record with no owner or
        // object id simply fails that field.
        return org.apache.commons.lang3.StringUtils.containsIgnoreCase(text, keyword);
    }

    static int intParam(ServerRequest request, String name, int defaultValue) {
        // A missing or blank parameter gives the default, size=20 gives 20, and a non-numeric
        // value such as size=abc makes Integer.valueOf throw NumberFormatException.
        return request.queryParam(name).filter(StringUtils::hasText).map(Integer::valueOf)
            .orElse(defaultValue);
    }
}
