/*
 * Handles a POST request whose JSON body names a uri, checks that its host matches the host of the
 * incoming request, fetches that page, parses it as HTML with Jsoup and returns the SeoRuleChecker
 * results. Absolute URIs are compared by host directly, while relative values are joined to the
 * request's scheme and authority and then compared again. The page body is read as a blocking
 * stream on the bounded elastic scheduler, and the page, status code, content type and uri are
 * gathered into a CheckContext for the checker.
 */
package run.halo.seo.tools.endpoint;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.infra.utils.PathUtils;
import run.halo.seo.tools.seostructures.CheckContext;
import run.halo.seo.tools.seostructures.CheckedTask;
import run.halo.seo.tools.seostructures.SeoRuleChecker;
import run.halo.seo.tools.utils.WebClientUtils;

@Component
@RequiredArgsConstructor
public class SeoAnalyzerEndpoint {

    private final SeoRuleChecker seoRuleChecker;

    /**
     * The route is declared as its own bean with its full console API path written out.
     */
    @Bean
    RouterFunction<ServerResponse> seoAnalyzerRouterFunction() {
        return RouterFunctions.route()
            .POST("/apis/console.api.seo.halo.run/v1alpha1/plugins/seo-tools"
                    + "/seo-analysis",
                this::handlerFunction)
            .build();
    }

    Mono<ServerResponse> handlerFunction(ServerRequest request) {
        // An empty body becomes a ServerWebInputException, which Spring turns into a bad-request
        // response.
        return request.bodyToMono(SeoAnalysisRequest.class)
            .switchIfEmpty(Mono.error(new ServerWebInputException(
                "Required request body is missing")))
            .map(param -> {
                var requestUri = request.uri();
                // A null uri field ends in the "Invalid uri param." error.
                return Optional.ofNullable(param.uri())
                    .map(str -> {
                        // Only the host is compared, so a different scheme or port on the same
                        // host is accepted.
                        if (PathUtils.isAbsoluteUri(str)) {
                            var paramUri = URI.create(str);
                            if (!requestUri.getHost().equals(paramUri.getHost())) {
                                throw new ServerWebInputException(
                                    "Uri param must be the same host as request uri.");
                            }
                            return paramUri;
                        }
                        // The value is appended straight after the authority with no separator, so
                        // it is expected to begin with a slash.
                        var resolvedUri = URI.create(requestUri.getScheme() + "://"
                            + requestUri.getAuthority() + str);
                        // A relative path must not be able to switch the target host
                        if (!requestUri.getHost().equals(resolvedUri.getHost())) {
                            throw new ServerWebInputException(
                                "Uri param must be the same host as request uri.");
                        }
                        return resolvedUri;
                    })
                    .orElseThrow(() -> new ServerWebInputException("Invalid uri param."));
            })
            .flatMap(uri -> WebClientUtils.getDataBuffer(uri)
                .onErrorResume(WebClientUtils.errorResumeFunction(uri.toString()))
                .flatMap(responseBody -> {
                    if (responseBody.getBody() == null) {
                        return Mono.error(new ServerWebInputException(
                            "No response body found for the given uri."));
                    }
                    // Reading the stream blocks, so parsing runs in a callable on the bounded
                    // elastic scheduler.
                    return Mono.fromCallable(() -> {
                            Flux<DataBuffer> content = responseBody.getBody();
                            // subscriberInputStream turns the buffer Flux into an InputStream that
                            // requests one buffer at a time, and try-with-resources closes it
                            // after parsing.
                            try (var is = DataBufferUtils.subscriberInputStream(content, 1)) {
                                // A null charset lets Jsoup detect the encoding from the content,
                                // and the page uri becomes the base for resolving relative links.
                                Document document = Jsoup.parse(is, null, uri.toString());
                                return new CheckContext()
                                    .setDocument(document)
                                    .setHttpStatus(responseBody.getStatusCode())
                                    .setContentType(responseBody.getHeaders().getContentType())
                                    .setUri(uri);
                            }
                        })
                        .subscribeOn(Schedulers.boundedElastic());
                })
            )
            .flatMap(context -> {
                // The list of checked tasks is written as the JSON response body.
                List<CheckedTask> result = seoRuleChecker.check(context);
                return ServerResponse.ok().bodyValue(result);
            })
            .switchIfEmpty(Mono.error(new ServerWebInputException(
                "No response body found for the given uri.")));
    }

    /**
     * The request body shape, a single uri string that may be absolute or a path.
     */
    record SeoAnalysisRequest(String uri) {

    }

}
