package run.halo.seo.tools.push;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.ProxyProvider;

/**
 * Push strategy for Google's Indexing API: a service account's signed JWT is exchanged for an
 * access token, which then publishes one URL_UPDATED notification per URL.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class GooglePushStrategy implements SearchEnginePushStrategy {

    private static final String ENGINE_NAME = "Google";
    /**
     * Used when the push.google.indexingApiUrl setting is blank.
     */
    private static final String DEFAULT_INDEXING_API_URL =
        "https://indexing.googleapis.com/v3/urlNotifications:publish";
    /**
     * Used when the service account JSON has no token_uri.
     */
    private static final String DEFAULT_TOKEN_URI = "https://oauth2.googleapis.com/token";
    private static final String INDEXING_SCOPE = "https://www.googleapis.com/auth/indexing";
    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final PushConfigStore pushConfigStore;

    /**
     * The last access token, reused until a minute before it expires.
     */
    private volatile AccessToken cachedToken;

    @Override
    public Mono<PushResult> push(String url) {
        if (!isEnabled()) {
            log.debug("Google push skipped: not enabled or not configured");
            return Mono.empty();
        }
        PushConfig.Google config = pushConfigStore.getConfig().getGoogle();
        String apiUrl = StringUtils.defaultIfBlank(config.getIndexingApiUrl(),
            DEFAULT_INDEXING_API_URL);
        Map<String, Object> requestBody = new LinkedHashMap<>();
        requestBody.put("url", url);
        requestBody.put("type", "URL_UPDATED");
        String requestBodyJson = serialize(requestBody);

        WebClient webClient = webClient(config);
        return Mono.fromCallable(() -> ServiceAccount.parse(config.getServiceAccountJson()))
            .flatMap(account -> accessToken(webClient, account))
            .flatMap(token -> webClient.post()
                .uri(URI.create(apiUrl))
                .contentType(MediaType.APPLICATION_JSON)
                .headers(headers -> headers.setBearerAuth(token))
                .bodyValue(requestBody)
                .exchangeToMono(response -> {
                    int statusCode = response.statusCode().value();
                    return response.bodyToMono(String.class)
                        .defaultIfEmpty("")
                        .map(body -> response.statusCode().is2xxSuccessful()
                            ? PushResult.success(ENGINE_NAME, url, statusCode, apiUrl,
                                requestBodyJson, body)
                            : PushResult.failure(ENGINE_NAME, url, statusCode, apiUrl,
                                requestBodyJson, body));
                }))
            .onErrorResume(e -> {
                log.error("Error pushing to Google: {}", url, e);
                return Mono.just(PushResult.failure(ENGINE_NAME, url, e.getMessage()));
            });
    }

    @Override
    public String getEngineName() {
        return ENGINE_NAME;
    }

    @Override
    public boolean isEnabled() {
        PushConfig config = pushConfigStore.getConfig();
        return config.isEnabled()
            && config.getGoogle() != null
            && config.getGoogle().isEnabled()
            && StringUtils.isNotBlank(config.getGoogle().getServiceAccountJson());
    }

    /**
     * Goes through the HTTP proxy when both proxyHost and proxyPort are set.
     */
    private WebClient webClient(PushConfig.Google config) {
        HttpClient httpClient = HttpClient.create();
        if (StringUtils.isNotBlank(config.getProxyHost()) && config.getProxyPort() != null) {
            httpClient = httpClient.proxy(proxy -> proxy.type(ProxyProvider.Proxy.HTTP)
                .host(config.getProxyHost())
                .port(config.getProxyPort()));
        }
        return WebClient.builder()
            .clientConnector(new ReactorClientHttpConnector(httpClient))
            .build();
    }

    /**
     * Exchanges a JWT signed with the service account's key for an access token (the OAuth 2.0
     * JWT bearer grant).
     */
    private Mono<String> accessToken(WebClient webClient, ServiceAccount account) {
        AccessToken token = cachedToken;
        Instant now = Instant.now();
        if (token != null && token.owner().equals(account.clientEmail() + account.tokenUri())
            && token.expiresAt().isAfter(now.plusSeconds(60))) {
            return Mono.just(token.value());
        }
        return Mono.fromCallable(() -> signedAssertion(account, now))
            .flatMap(assertion -> webClient.post()
                .uri(URI.create(account.tokenUri()))
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(BodyInserters
                    .fromFormData("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer")
                    .with("assertion", assertion))
                .exchangeToMono(response -> response.bodyToMono(String.class)
                    .defaultIfEmpty("")
                    .flatMap(body -> {
                        if (!response.statusCode().is2xxSuccessful()) {
                            return Mono.error(new IllegalStateException(
                                "Google token exchange failed with status "
                                    + response.statusCode().value() + ": " + body));
                        }
                        return Mono.fromCallable(() -> readToken(account, body, now));
                    })));
    }

    private String readToken(ServiceAccount account, String body, Instant now) throws Exception {
        JsonNode node = OBJECT_MAPPER.readTree(body);
        String value = node.path("access_token").asText("");
        if (value.isBlank()) {
            throw new IllegalStateException("Google token exchange returned no access token");
        }
        long expiresIn = node.path("expires_in").asLong(TOKEN_LIFETIME_SECONDS);
        cachedToken = new AccessToken(account.clientEmail() + account.tokenUri(), value,
            now.plusSeconds(expiresIn));
        return value;
    }

    static String signedAssertion(ServiceAccount account, Instant now) throws Exception {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "RS256");
        header.put("typ", "JWT");
        if (StringUtils.isNotBlank(account.privateKeyId())) {
            header.put("kid", account.privateKeyId());
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", account.clientEmail());
        claims.put("scope", INDEXING_SCOPE);
        claims.put("aud", account.tokenUri());
        claims.put("iat", now.getEpochSecond());
        claims.put("exp", now.getEpochSecond() + TOKEN_LIFETIME_SECONDS);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String signingInput =
            encoder.encodeToString(serialize(header).getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(serialize(claims).getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(account.privateKey());
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + encoder.encodeToString(signature.sign());
    }

    private static String serialize(Map<String, Object> value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            return value.toString();
        }
    }

    record ServiceAccount(String clientEmail, String privateKeyId, PrivateKey privateKey,
                          String tokenUri) {

        /**
         * Reads client_email, private_key (a PKCS#8 PEM), private_key_id and token_uri.
         */
        static ServiceAccount parse(String json) throws Exception {
            JsonNode node = OBJECT_MAPPER.readTree(json);
            String clientEmail = node.path("client_email").asText("");
            String pem = node.path("private_key").asText("");
            if (clientEmail.isBlank() || pem.isBlank()) {
                throw new IllegalArgumentException(
                    "Service account JSON needs client_email and private_key");
            }
            String base64 = pem.replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "")
                .replaceAll("\\s", "");
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
            return new ServiceAccount(clientEmail, node.path("private_key_id").asText(null),
                privateKey, StringUtils.defaultIfBlank(node.path("token_uri").asText(null),
                DEFAULT_TOKEN_URI));
        }
    }

    private record AccessToken(String owner, String value, Instant expiresAt) {
    }
}
