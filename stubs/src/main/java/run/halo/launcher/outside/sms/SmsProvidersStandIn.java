// Stand-in for the SMS providers' servers (Aliyun SMS and number verification, Tencent Cloud SMS,
// UCloud USMS), for runs and tests on this machine: the SDKs' endpoint setting points here. Each
// send is checked for the parameters the provider requires, logged and answered in the provider's
// format; nothing is sent to a phone.
package run.halo.launcher.outside.sms;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import reactor.core.publisher.Mono;
import run.halo.app.infra.utils.JsonUtils;

@Slf4j
@Component
public class SmsProvidersStandIn implements RouterFunction<ServerResponse> {

    private static final Pattern MAINLAND_MOBILE = Pattern.compile("(\\+?86)?1[3-9]\\d{9}");

    private final RouterFunction<ServerResponse> routes = RouterFunctions.route()
        .POST("/", RequestPredicates.headers(h -> !h.header("X-TC-Action").isEmpty()),
            this::tencent)
        .POST("/", request -> request.queryParam("Action").isPresent()
            || !request.headers().header("x-acs-action").isEmpty(), this::aliyun)
        .POST("/_outside/sms/ucloud", this::ucloud)
        .build();

    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        return routes.route(request);
    }

    private static boolean isMobile(String phone) {
        return phone != null && MAINLAND_MOBILE.matcher(phone).matches();
    }

    /**
     * Aliyun RPC calls: the parameters come in the query and the form body.
     */
    private Mono<ServerResponse> aliyun(ServerRequest request) {
        return request.formData().defaultIfEmpty(new LinkedMultiValueMap<>())
            .flatMap(form -> {
                Map<String, String> params = new HashMap<>(request.queryParams().toSingleValueMap());
                params.putAll(form.toSingleValueMap());
                var action = params.getOrDefault("Action",
                    request.headers().firstHeader("x-acs-action"));
                var requestId = UUID.randomUUID().toString().toUpperCase();
                var phone = "SendSmsVerifyCode".equals(action) ? params.get("PhoneNumber")
                    : params.get("PhoneNumbers");
                String error = null;
                if (!"SendSms".equals(action) && !"SendSmsVerifyCode".equals(action)) {
                    error = "InvalidAction.NotFound";
                } else if (!StringUtils.hasText(params.get("AccessKeyId"))
                    && !StringUtils.hasText(request.headers().firstHeader("Authorization"))) {
                    error = "InvalidAccessKeyId.NotFound";
                } else if (!StringUtils.hasText(params.get("SignName"))) {
                    error = "isv.SMS_SIGNATURE_ILLEGAL";
                } else if (!StringUtils.hasText(params.get("TemplateCode"))) {
                    error = "isv.SMS_TEMPLATE_ILLEGAL";
                } else if (!isMobile(phone)) {
                    error = "isv.MOBILE_NUMBER_ILLEGAL";
                }
                var body = new LinkedHashMap<String, Object>();
                body.put("RequestId", requestId);
                body.put("Code", error == null ? "OK" : error);
                body.put("Message", error == null ? "OK" : error);
                if (error == null) {
                    log.info("SMS stand-in (Aliyun {}) to {}: sign {}, template {}, params {}",
                        action, phone, params.get("SignName"), params.get("TemplateCode"),
                        params.get("TemplateParam"));
                    if ("SendSms".equals(action)) {
                        body.put("BizId", UUID.randomUUID().toString().replace("-", ""));
                    } else {
                        body.put("Success", true);
                        body.put("Model", Map.of("RequestId", requestId,
                            "BizId", UUID.randomUUID().toString().replace("-", "")));
                    }
                } else if ("SendSmsVerifyCode".equals(action)) {
                    body.put("Success", false);
                }
                return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(body);
            });
    }

    /**
     * Tencent Cloud API 3.0: the action in header X-TC-Action, the parameters as JSON.
     */
    private Mono<ServerResponse> tencent(ServerRequest request) {
        var action = request.headers().firstHeader("X-TC-Action");
        return request.bodyToMono(String.class).defaultIfEmpty("{}").flatMap(json -> {
            var requestId = UUID.randomUUID().toString();
            var params = readTree(json);
            String error = null;
            if (!"SendSms".equals(action)) {
                error = "InvalidAction";
            } else if (!StringUtils.hasText(request.headers().firstHeader("Authorization"))) {
                error = "AuthFailure.SignatureFailure";
            } else if (!StringUtils.hasText(params.path("SmsSdkAppId").asText(null))
                || !StringUtils.hasText(params.path("TemplateId").asText(null))) {
                error = "MissingParameter";
            }
            Map<String, Object> response;
            if (error != null) {
                response = Map.of("Error", Map.of("Code", error, "Message", error),
                    "RequestId", requestId);
            } else {
                var statuses = new ArrayList<Map<String, Object>>();
                for (var phoneNode : params.path("PhoneNumberSet")) {
                    var phone = phoneNode.asText();
                    var ok = isMobile(phone);
                    if (ok) {
                        log.info("SMS stand-in (Tencent Cloud) to {}: sign {}, template {}, "
                                + "params {}", phone, params.path("SignName").asText(),
                            params.path("TemplateId").asText(), params.path("TemplateParamSet"));
                    }
                    statuses.add(Map.of("SerialNo", UUID.randomUUID().toString(),
                        "PhoneNumber", phone, "Fee", ok ? 1 : 0, "SessionContext", "",
                        "Code", ok ? "Ok" : "InvalidParameterValue.IncorrectPhoneNumber",
                        "Message", ok ? "send success" : "incorrect phone number",
                        "IsoCode", "CN"));
                }
                response = Map.of("SendStatusSet", statuses, "RequestId", requestId);
            }
            return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("Response", response));
        });
    }

    /**
     * UCloud API: a JSON object of the parameters with their signature.
     */
    private Mono<ServerResponse> ucloud(ServerRequest request) {
        return request.bodyToMono(String.class).defaultIfEmpty("{}").flatMap(json -> {
            var params = readTree(json);
            int retCode = 0;
            String message = null;
            var phone = params.path("PhoneNumbers.0").asText(null);
            if (!"SendUSMSMessage".equals(params.path("Action").asText())) {
                retCode = 161;
                message = "Action not exist";
            } else if (!StringUtils.hasText(params.path("PublicKey").asText(null))
                || !StringUtils.hasText(params.path("Signature").asText(null))) {
                retCode = 171;
                message = "Signature VerifyAC Error";
            } else if (!StringUtils.hasText(params.path("TemplateId").asText(null))) {
                retCode = 160;
                message = "Missing params: TemplateId";
            } else if (!isMobile(phone)) {
                retCode = 215;
                message = "Invalid phone number";
            }
            var body = new LinkedHashMap<String, Object>();
            body.put("Action", "SendUSMSMessageResponse");
            body.put("RetCode", retCode);
            if (retCode == 0) {
                log.info("SMS stand-in (UCloud) to {}: template {}, params {}", phone,
                    params.path("TemplateId").asText(), params.path("TemplateParams.0").asText());
                body.put("SessionNo", UUID.randomUUID().toString());
            } else {
                body.put("Message", message);
            }
            return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(body);
        });
    }

    private static JsonNode readTree(String json) {
        try {
            return JsonUtils.mapper().readTree(json);
        } catch (Exception e) {
            return JsonUtils.mapper().createObjectNode();
        }
    }
}
