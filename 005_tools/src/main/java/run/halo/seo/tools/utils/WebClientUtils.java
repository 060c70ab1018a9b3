/*
 * Holds one shared reactive WebClient for fetching external URLs, plus a factory for an
 * onErrorResume handler. That handler logs a failure and rewrites it as a Spring web exception
 * carrying a status a caller can report. The enum has no constants and serves only as a static
 * holder.
 */
package run.halo.seo.tools.utils;

import io.netty.handler.timeout.ReadTimeoutException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.time.Duration;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

@Slf4j
public enum WebClientUtils {
    ;
    /**
     * Shared by every caller; a response must start within ten seconds, and redirects are followed
     * automatically.
     */
    private static final WebClient WEB_CLIENT = WebClient.builder()
        .clientConnector(new ReactorClientHttpConnector(HttpClient.create()
            .responseTimeout(Duration.ofSeconds(10))
            .followRedirect(true)))
        .build();

    public static WebClient webClient() {
        return WEB_CLIENT;
    }

    /**
     * The entity is emitted once the headers arrive; through retrieve(), a 4xx or 5xx status
     * surfaces as a WebClientResponseException, which errorResumeFunction maps.
     */
    public static Mono<ResponseEntity<Flux<DataBuffer>>> getDataBuffer(URI uri) {
        return WEB_CLIENT.get().uri(uri)
            .retrieve().toEntityFlux(DataBuffer.class);
    }

    /**
     * Meant for onErrorResume; every error is logged with the uri before mapping, and the result
     * is always an error Mono, never a fallback value.
     */
    public static <T> Function<? super Throwable, ? extends Mono<? extends T>> errorResumeFunction(
        String uri) {
        return e -> {
            log.error("Error occurred when fetching uri: {}", uri, e);
            if (e instanceof WebClientResponseException ex) {
                // 处理HTTP错误响应
                final HttpStatus resolved = HttpStatus.resolve(ex.getStatusCode().value());
                // A non-standard status code that HttpStatus cannot resolve is treated as 400 and
                // ends in the default branch.
                final HttpStatus statusCode = resolved != null ? resolved : HttpStatus.BAD_REQUEST;
                return switch (statusCode) {
                    case UNAUTHORIZED ->
                        Mono.error(new AccessDeniedException("未授权访问: " + uri));
                    case NOT_FOUND -> Mono.error(
                        new ResponseStatusException(HttpStatus.NOT_FOUND, "资源未找到"));
                    default ->
                        Mono.error(new ServerWebInputException("请求错误: " + ex.getMessage()));
                };
            }
            // WebClientRequestException covers request-side failures in general, so these are
            // mapped to 408 along with genuine timeouts.
            if (e instanceof ReadTimeoutException
                || e instanceof SocketTimeoutException
                || e instanceof ConnectException
                || e instanceof WebClientRequestException) {
                // 连接/响应超时
                return Mono.error(
                    new ResponseStatusException(
                        HttpStatus.REQUEST_TIMEOUT,
                        "链接无法访问: %s, 请检查外部访问地址是否正确".formatted(uri)
                    )
                );
            }
            // Only an unwrapped ClosedChannelException reaches this branch; one wrapped in a
            // WebClientRequestException has already been mapped above.
            if (e instanceof ClosedChannelException) {
                return Mono.error(new ServerWebInputException("网络连接失败: " + uri));
            }
            // Any other error is kept as the cause of the input exception.
            return Mono.error(new ServerWebInputException("未知错误: " + e.getMessage(), null, e));
        };
    }
}
