/*
 * Registers three POST routes under one API doc tag: send an SMS code, confirm a code to change
 * the signed-in user's phone, and test SMS provider settings. Each handler reads a JSON body and
 * delegates to `SmsService`. Any error is logged and turned into a JSON problem response through
 * `Exceptions.createErrorResponse`. Changing the phone checks the code first, then updates the
 * stored `User` with retries on optimistic-lock conflicts, and verifies the code again only after
 * the update succeeds.
 */
package run.halo.app.sms.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.MessageSource;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.exception.Exceptions;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.response.SmsSendResp;
import run.halo.app.sms.service.SmsService;
import run.halo.app.sms.utils.SmsUtils;

@Slf4j
@Component
@RequiredArgsConstructor
public class SmsEndpoint implements CustomEndpoint {

    private final ReactiveExtensionClient client;

    private final SmsService smsService;

    private final MessageSource messageSource;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        var tag = "api.console.halo.run/v1alpha1/User";
        return SpringdocRouteBuilder.route()
            .POST("users/-/send-sms-code", this::sendCode, builder -> builder
                .operationId("SmsSendCode")
                .description("Send a verification code to change the current user's phone number.\n"
                    + "Deprecated in favor of POST /apis/uc.api.halo.run/v1alpha1/users/-/"
                    + "send-sms-code.")
                .deprecated(true)
                .tag(tag)
                .requestBody(requestBodyBuilder().required(true)
                    .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(SmsSendRequest.class))
                    )
                )
                .response(responseBuilder().implementation(Void.class)))
            .POST("users/-/modify-phone", this::verifyCode, builder -> builder
                .operationId("VerifySmsCodeByUserModify")
                .description("Verify a code and change the current user's phone number.\n"
                    + "Deprecated in favor of POST /apis/uc.api.halo.run/v1alpha1/users/-/"
                    + "modify-phone.")
                .deprecated(true)
                .tag(tag)
                .requestBody(requestBodyBuilder().required(true)
                    .content(contentBuilder()
                        .mediaType(APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(SmsCodeVerifyRequest.class))
                    )
                )
                .response(responseBuilder().implementation(Void.class)))
            .POST("users/-/sms-verify-connection", this::verifyConnect, builder -> builder
                .operationId("SmsVerifyConnect")
                .description("Sms Verify Connect")
                .tag(tag)
                .requestBody(requestBodyBuilder().required(true)
                    .content(contentBuilder()
                        .mediaType(APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(SmsProperties.class))
                    )
                )
            )
            .build();
    }

    /**
     * Parses `SmsProperties` and asks `SmsService` to test the provider; `then` drops the service
     * result, so success is a bare 200. An empty body skips `flatMap`, and `then` still returns
     * 200.
     */
    private Mono<ServerResponse> verifyConnect(ServerRequest serverRequest) {
        return serverRequest.bodyToMono(SmsProperties.class)
            .flatMap(smsService::verifySmsProvider)
            .then(ServerResponse.ok().build())
            .onErrorResume(ex -> {
                log.error("sms provider verify error:", ex);
                // Builds the problem response from the exception, passing `BAD_REQUEST`, the
                // exchange and the message source used for the detail text.
                var errorResponse = Exceptions.createErrorResponse(ex, HttpStatus.BAD_REQUEST,
                    serverRequest.exchange(), messageSource);
                // Status and body are copied from the built error response, so the exception
                // decides the final status rather than this handler.
                return ServerResponse.status(errorResponse.getStatusCode())
                    .contentType(APPLICATION_JSON)
                    .bodyValue(errorResponse.getBody());
            });
    }

    /**
     * Sends a code through `SmsService` and, once that completes, replies 200 with an
     * `SmsSendResp` whose message comes from the request's locale. The success body is built when
     * the chain is assembled but is only emitted after the send completes without error.
     */
    Mono<ServerResponse> sendCode(ServerRequest serverRequest) {
        return serverRequest.bodyToMono(SmsSendRequest.class)
            .flatMap(smsService::sendSmsMessageByUpdateUserInfo)
            .then(ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(SmsSendResp.builder()
                    .code(HttpStatus.OK.value())
                    .message(messageSource.getMessage("run.halo.app.sms.send.message.success",
                        null, SmsUtils.getLocale(serverRequest.exchange())))
                    .build()))
            .onErrorResume(ex -> {
                log.error("send sms error:", ex);
                var errorResponse = Exceptions.createErrorResponse(ex, HttpStatus.BAD_REQUEST,
                    serverRequest.exchange(), messageSource);
                return ServerResponse.status(errorResponse.getStatusCode())
                    .contentType(APPLICATION_JSON)
                    .bodyValue(errorResponse.getBody());
            });
    }

    Mono<ServerResponse> verifyCode(ServerRequest serverRequest) {
        return ReactiveSecurityContextHolder.getContext()
            .flatMap(ctx -> {
                // A null or anonymous authentication counts as not logged in and falls through to
                // the `SmsError` below. With no security context at all, the chain completes empty
                // and neither branch runs.
                var authentication = ctx.getAuthentication();
                if (authentication != null
                    && !(authentication instanceof AnonymousAuthenticationToken)) {
                    String name = authentication.getName();
                    return serverRequest.bodyToMono(SmsCodeVerifyRequest.class)
                        .flatMap(req -> {
                            String phone = req.phoneNum;
                            String code = req.code;

                            // The order matters here: `checkSmsCode` runs before the user is
                            // touched, and `verifySmsCode` is called only after the update
                            // succeeds.
                            return smsService.checkSmsCode(phone, code,
                                    SmsService.SmsCodePurpose.PHONE_UPDATE)
                                .then(Mono.defer(() -> client.fetch(User.class, name)))
                                .flatMap(user -> {
                                    // A stored phone equal to the requested one, ignoring case, is
                                    // rejected as unchanged; for example, a stored 13800000000
                                    // with a requested 13800000000 fails. A null stored phone
                                    // never matches, so a first phone is always accepted. A null
                                    // requested phone throws inside the lambda, and that error
                                    // also reaches `onErrorResume`.
                                    if (phone.equalsIgnoreCase(user.getSpec().getPhone())) {
                                        return Mono.error(new SmsError(
                                            "The phone number is not changed!", null,
                                            "problemDetail.sms.user.phone.not.changed", null));
                                    }
                                    // Mutates the fetched user in place. `client.update` fails
                                    // with `OptimisticLockingFailureException` if the stored
                                    // version changed in the meantime.
                                    user.getSpec().setPhone(phone);
                                    return client.update(user);
                                })
                                .retryWhen(Retry.backoff(5, Duration.ofMillis(300))
                                    .filter(OptimisticLockingFailureException.class::isInstance))
                                .flatMap(result -> smsService.verifySmsCode(phone, code,
                                        SmsService.SmsCodePurpose.PHONE_UPDATE)
                                    .then(ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(SmsSendResp.builder()
                                            .code(HttpStatus.OK.value())
                                            .message(messageSource.getMessage(
                                                "problemDetail.sms.phone.modify.success", null,
                                                SmsUtils.getLocale(serverRequest.exchange())))
                                            .build()))
                                );
                        });
                }
                return Mono.error(new SmsError("User not login!", null,
                    "problemDetail.sms.user.not.login", null));
            })
            .onErrorResume(ex -> {
                log.error("Sms code verify error:", ex);
                var errorResponse = Exceptions.createErrorResponse(ex, HttpStatus.BAD_REQUEST,
                    serverRequest.exchange(), messageSource);
                return ServerResponse.status(errorResponse.getStatusCode())
                    .contentType(APPLICATION_JSON)
                    .bodyValue(errorResponse.getBody());
            });
    }

    /**
     * JSON keys must be `phoneNum` and `code` to bind; the handler reads the components directly.
     */
    public record SmsCodeVerifyRequest(String phoneNum, String code) {
    }
}
