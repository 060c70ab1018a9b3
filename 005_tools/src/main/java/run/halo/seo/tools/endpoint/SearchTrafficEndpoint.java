/*
 * Serves read-only GET routes over search-engine and traffic-source statistics held in
 * SearchTrafficStore. Each handler reads optional from and to dates, which default to six days
 * before today and today, and pulls the start forward to no more than 90 days before the end. It
 * then calls one store query inside blocking, which runs the query off the request thread and
 * writes the result as an OK body. The traffic-source routes share the dateRange and
 * trafficSourceQuery helpers, while the search-traffic routes repeat the same date logic inline.
 */
package run.halo.seo.tools.endpoint;

import java.time.LocalDate;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.seo.tools.traffic.SearchTrafficStore;
import run.halo.seo.tools.traffic.TrafficSourceQuery;

@Component
@RequiredArgsConstructor
public class SearchTrafficEndpoint implements CustomEndpoint {

    private final SearchTrafficStore searchTrafficStore;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return RouterFunctions.route()
            .GET("/search-traffic/-/stats", request -> blocking(() -> {
                // A missing from falls back to six days ago, and a from that fails to parse
                // becomes today through parseDate, so a bad value shrinks the window instead of
                // failing the request.
                var from = parseDate(request.queryParam("from").orElse(LocalDate.now().minusDays(6).toString()));
                var to = parseDate(request.queryParam("to").orElse(LocalDate.now().toString()));
                // For example, if to is day D and from is 120 days earlier, from becomes D minus
                // 90 days, so the window spans at most 91 calendar days.
                if (from.isBefore(to.minusDays(90))) {
                    from = to.minusDays(90);
                }
                return searchTrafficStore.getStatsByDay(from, to);
            }))
            .GET("/search-traffic/-/distribution", request -> blocking(() -> {
                var from = parseDate(request.queryParam("from").orElse(LocalDate.now().minusDays(6).toString()));
                var to = parseDate(request.queryParam("to").orElse(LocalDate.now().toString()));
                if (from.isBefore(to.minusDays(90))) {
                    from = to.minusDays(90);
                }
                return searchTrafficStore.getDistribution(from, to);
            }))
            .GET("/search-traffic/-/landing-pages", request -> blocking(() -> {
                var from = parseDate(request.queryParam("from").orElse(LocalDate.now().minusDays(6).toString()));
                var to = parseDate(request.queryParam("to").orElse(LocalDate.now().toString()));
                if (from.isBefore(to.minusDays(90))) {
                    from = to.minusDays(90);
                }
                // An absent engine is passed to the store as null.
                var engine = request.queryParam("engine").orElse(null);
                // Only non-numeric text falls back to 50; zero, negative or very large numbers
                // reach the store unchanged.
                var limit = parseInt(request.queryParam("limit").orElse("50"), 50);
                return searchTrafficStore.getTopLandingPages(from, to, engine, limit);
            }))
            .GET("/traffic-sources/-/stats", request -> blocking(() -> {
                // dateRange applies the same defaults and 90-day limit as the inline code above
                // it, with an absent parameter passed as null.
                var range = dateRange(request.queryParam("from").orElse(null),
                    request.queryParam("to").orElse(null));
                return searchTrafficStore.getTrafficSourceStats(range.from(), range.to(),
                    trafficSourceQuery(request));
            }))
            .GET("/traffic-sources/-/distribution", request -> blocking(() -> {
                var range = dateRange(request.queryParam("from").orElse(null),
                    request.queryParam("to").orElse(null));
                return searchTrafficStore.getTrafficSourceDistribution(range.from(), range.to(),
                    trafficSourceQuery(request));
            }))
            .GET("/traffic-sources/-/landing-pages", request -> blocking(() -> {
                var range = dateRange(request.queryParam("from").orElse(null),
                    request.queryParam("to").orElse(null));
                var limit = parseInt(request.queryParam("limit").orElse("50"), 50);
                return searchTrafficStore.getTrafficSourceLandingPages(range.from(), range.to(),
                    trafficSourceQuery(request), limit);
            }))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Names the API group and version that these routes are registered under.
        return GroupVersion.parseAPIVersion("console.api.seo.halo.run/v1alpha1");
    }

    /**
     * Catching every exception means any unparseable date, including an empty string, yields today
     * rather than an error response.
     */
    private static LocalDate parseDate(String value) {
        try {
            return LocalDate.parse(value);
        } catch (Exception e) {
            return LocalDate.now();
        }
    }

    /**
     * Only NumberFormatException is caught, and it covers empty text, non-digits and values
     * outside the int range.
     */
    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A null argument stands for an absent query parameter and selects the default for that end of
     * the range.
     */
    private static DateRange dateRange(String fromValue, String toValue) {
        var from = parseDate(fromValue != null ? fromValue : LocalDate.now().minusDays(6).toString());
        var to = parseDate(toValue != null ? toValue : LocalDate.now().toString());
        // Clamp the range to at most 90 days before the end date
        if (from.isBefore(to.minusDays(90))) {
            from = to.minusDays(90);
        }
        return new DateRange(from, to);
    }

    /**
     * The category, provider and sourceProduct filters become null when absent, and grouping
     * defaults to sourceProduct when groupBy is not given.
     */
    private static TrafficSourceQuery trafficSourceQuery(ServerRequest request) {
        return new TrafficSourceQuery(
            request.queryParam("category").orElse(null),
            request.queryParam("provider").orElse(null),
            request.queryParam("sourceProduct").orElse(null),
            request.queryParam("groupBy").orElse("sourceProduct")
        );
    }

    /**
     * The store calls run synchronously, so they are moved onto the bounded elastic scheduler to
     * keep the reactive event-loop thread free; the returned value is then serialized as the
     * response body.
     */
    private static Mono<ServerResponse> blocking(Supplier<?> supplier) {
        return Mono.fromSupplier(supplier)
            .subscribeOn(Schedulers.boundedElastic())
            .flatMap(value -> ServerResponse.ok().bodyValue(value));
    }

    /**
     * Holds the from and to dates after defaulting and clamping.
     */
    private record DateRange(LocalDate from, LocalDate to) {
    }
}
