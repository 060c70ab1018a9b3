package run.halo.post.resrict.read.starter.service;

import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

/**
 * The routes a visitor reaches without signing in: WeChat MP messages, scan codes, answers.
 */
public interface AnonymousService {

    Mono<ServerResponse> verifyMpConnect(ServerRequest request);

    Mono<ServerResponse> replyMpMessage(ServerRequest request);

    Mono<ServerResponse> getQrSetting(ServerRequest request);

    Mono<ServerResponse> verifyMpWord(ServerRequest request);

    Mono<ServerResponse> verifyWord(ServerRequest request);
}
