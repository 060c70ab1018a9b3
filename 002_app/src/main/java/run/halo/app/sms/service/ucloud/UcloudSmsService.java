/*
 * Sends one verification code through UCloud's SMS API as a signed JSON POST. sendSms gathers the
 * request parameters in a name-sorted map and appends each name and value, then the private key,
 * to build the text that is signed. It adds the hex SHA-1 of that text as Signature, posts the map
 * to the configured or default endpoint, and throws when RetCode is not 0.
 */
package run.halo.app.sms.service.ucloud;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.TreeMap;

import org.springframework.util.StringUtils;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

/**
 * UCloud SMS (USMS): a signed SendUSMSMessage call. The signature is the SHA-1 of the parameters
 * sorted by name, each name followed by its value, then the private key.
 */
public class UcloudSmsService extends AbstractSmsService {

    /**
     * One shared client serves every send; it only limits connection setup, while each request
     * adds its own overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    public UcloudSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phone, String code) throws Exception {
        // The TreeMap keeps names in case-sensitive code-point order, which is the order the
        // signature text is built in. For example, with a project set the order is Action,
        // PhoneNumbers.0, ProjectId, PublicKey, SigContent, TemplateId, TemplateParams.0.
        var params = new TreeMap<String, String>();
        params.put("Action", "SendUSMSMessage");
        params.put("PublicKey", properties.getAccessKeyId());
        params.put("SigContent", properties.getSignName());
        params.put("TemplateId", properties.getTemplateCode());
        params.put("PhoneNumbers.0", nationalNumber(phone));
        params.put("TemplateParams.0", code);
        // ProjectId is sent, and so signed, only when it has text; an empty value is neither
        // signed nor sent.
        if (StringUtils.hasText(properties.getProjectId())) {
            params.put("ProjectId", properties.getProjectId());
        }
        var plain = new StringBuilder();
        // The name and value are joined with no separator, so Action=SendUSMSMessage contributes
        // "ActionSendUSMSMessage".
        params.forEach((name, value) -> plain.append(name).append(value));
        plain.append(properties.getAccessKeySecret());
        // Signature is added only after the text is built, so it is never part of what it signs.
        // It goes into the same map that becomes the JSON body.
        params.put("Signature", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
            .digest(plain.toString().getBytes(StandardCharsets.UTF_8))));

        var endpoint = endpoint();
        // With no endpoint override, the request goes to the public UCloud API host.
        var request = HttpRequest.newBuilder(
                endpoint == null ? URI.create("https://api.ucloud.cn") : endpoint)
            .timeout(Duration.ofSeconds(10))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(
                JsonUtils.mapper().writeValueAsString(params)))
            .build();
        var response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        var body = JsonUtils.mapper().readTree(response.body());
        // A body without RetCode reads as -1 and therefore counts as a refusal, like any non-zero
        // code.
        if (body.path("RetCode").asInt(-1) != 0) {
            throw new IllegalStateException("UCloud SMS refused: " + body.path("RetCode").asText()
                + " " + body.path("Message").asText());
        }
    }
}
