// Stand-in for the search engines' push APIs (IndexNow, Google's Indexing API with its OAuth token
// exchange, Baidu's link submission), served by this program under /_outside/search-engine/ so
// that runs and tests point the SEO tools' push settings at this machine. Each answer is worked
// out from the request: keys, tokens, hosts and daily quotas are checked, nothing is indexed.
package run.halo.launcher.outside.searchengine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import reactor.core.publisher.Mono;

@Configuration(proxyBeanMethods = false)
public class SearchEngineStandIn {

    static final String BASE = "/_outside/search-engine";
    static final String INDEXING_SCOPE = "https://www.googleapis.com/auth/indexing";
    static final int GOOGLE_DAILY_QUOTA = 200;
    static final int BAIDU_DAILY_QUOTA = 3000;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Issued Google access token to its service account and expiry. */
    private final Map<String, IssuedToken> tokens = new ConcurrentHashMap<>();
    /** Pushes accepted today, per Google account or Baidu site. */
    private final Map<String, Integer> usedToday = new ConcurrentHashMap<>();
    private volatile LocalDate today = LocalDate.now();

    @Bean
    RouterFunction<ServerResponse> searchEngineStandInRoutes() {
        return RouterFunctions.route()
            .POST(BASE + "/indexnow", this::indexNow)
            .POST(BASE + "/google/token", this::googleToken)
            .POST(BASE + "/google/v3/urlNotifications:publish", this::googlePublish)
            .POST(BASE + "/baidu/urls", this::baiduUrls)
            .build();
    }

    /**
     * Takes {host, key, keyLocation, urlList}: every URL and the key location must be on the host,
     * and the key file at keyLocation must hold the key.
     */
    Mono<ServerResponse> indexNow(ServerRequest request) {
        return request.bodyToMono(String.class).defaultIfEmpty("").flatMap(body -> {
            JsonNode node = readJson(body);
            String host = node.path("host").asText("");
            String key = node.path("key").asText("");
            String keyLocation = node.path("keyLocation").asText("");
            JsonNode urlList = node.path("urlList");
            if (host.isBlank() || key.isBlank() || !urlList.isArray() || urlList.isEmpty()) {
                return ServerResponse.badRequest().bodyValue("Invalid format");
            }
            for (JsonNode url : urlList) {
                if (!host.equalsIgnoreCase(hostOf(url.asText()))) {
                    return ServerResponse.unprocessableEntity()
                        .bodyValue("URLs which don't belong to the host: " + url.asText());
                }
            }
            if (!keyLocation.isBlank() && !host.equalsIgnoreCase(hostOf(keyLocation))) {
                return ServerResponse.unprocessableEntity().bodyValue("Key location not on host");
            }
            String keyFile = keyLocation.isBlank() ? "https://" + host + "/" + key + ".txt"
                : keyLocation;
            return WebClient.create().get().uri(URI.create(keyFile))
                .exchangeToMono(response -> response.statusCode().is2xxSuccessful()
                    ? response.bodyToMono(String.class).defaultIfEmpty("")
                    : Mono.just(""))
                .timeout(Duration.ofSeconds(5))
                .onErrorReturn("")
                .flatMap(content -> key.equals(content.trim())
                    ? ServerResponse.ok().build()
                    : ServerResponse.status(HttpStatus.FORBIDDEN)
                        .bodyValue("Key not valid: " + keyFile + " does not hold the key"));
        });
    }

    /**
     * The OAuth 2.0 JWT bearer grant: a JWT from a service account asking for the indexing scope,
     * not expired, signed with RS256, gets an access token for an hour.
     */
    Mono<ServerResponse> googleToken(ServerRequest request) {
        return request.formData().flatMap(form -> {
            if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(
                form.getFirst("grant_type"))) {
                return oauthError("unsupported_grant_type", "Invalid grant_type");
            }
            String assertion = form.getFirst("assertion");
            String[] parts = assertion == null ? new String[0] : assertion.split("\\.");
            // Only the JWT's shape is checked here: the third part must be non-blank but is never
            // verified against the service account's public key, whereas Google's token endpoint
            // rejects an assertion whose RS256 signature does not match.
            if (parts.length != 3 || parts[2].isBlank()) {
                return oauthError("invalid_grant", "Invalid JWT");
            }
            JsonNode header = readJson(decode(parts[0]));
            JsonNode claims = readJson(decode(parts[1]));
            long now = Instant.now().getEpochSecond();
            if (!"RS256".equals(header.path("alg").asText())) {
                return oauthError("invalid_grant", "Invalid JWT signature algorithm");
            }
            if (claims.path("iss").asText("").isBlank()
                || !claims.path("scope").asText("").contains(INDEXING_SCOPE)) {
                return oauthError("invalid_scope", "Missing issuer or indexing scope");
            }
            if (claims.path("exp").asLong(0) <= now) {
                return oauthError("invalid_grant", "JWT has expired");
            }
            String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, new IssuedToken(claims.path("iss").asText(), now + 3600));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("access_token", token);
            body.put("expires_in", 3600);
            body.put("token_type", "Bearer");
            return ServerResponse.ok().bodyValue(body);
        });
    }

    /**
     * Takes {url, type} with a Bearer token from googleToken; 200 publishes a day per account.
     */
    Mono<ServerResponse> googlePublish(ServerRequest request) {
        String authorization = request.headers().firstHeader("Authorization");
        // Only tokens issued by googleToken in this running instance are found, and they are held
        // in memory, so a restart makes every earlier token fail with 401.
        IssuedToken issued = authorization != null && authorization.startsWith("Bearer ")
            ? tokens.get(authorization.substring(7)) : null;
        if (issued == null || issued.expiresAt() <= Instant.now().getEpochSecond()) {
            return googleError(HttpStatus.UNAUTHORIZED,
                "Request had invalid authentication credentials.", "UNAUTHENTICATED");
        }
        return request.bodyToMono(String.class).defaultIfEmpty("").flatMap(body -> {
            JsonNode node = readJson(body);
            String url = node.path("url").asText("");
            String type = node.path("type").asText("");
            if (hostOf(url) == null || !List.of("URL_UPDATED", "URL_DELETED").contains(type)) {
                return googleError(HttpStatus.BAD_REQUEST, "Invalid url or type.",
                    "INVALID_ARGUMENT");
            }
            // The quota is counted per service account (the JWT issuer) here, while Google counts
            // the Indexing API's daily publish quota per Cloud project.
            if (!take("google:" + issued.account(), 1, GOOGLE_DAILY_QUOTA)) {
                return googleError(HttpStatus.TOO_MANY_REQUESTS, "Quota exceeded.",
                    "RESOURCE_EXHAUSTED");
            }
            Map<String, Object> update = new LinkedHashMap<>();
            update.put("url", url);
            update.put("type", type);
            update.put("notifyTime", Instant.now().toString());
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("url", url);
            metadata.put("latestUpdate", update);
            return ServerResponse.ok().bodyValue(Map.of("urlNotificationMetadata", metadata));
        });
    }

    /**
     * Takes ?site=&token= and URLs one per line; URLs of another host or not URLs are listed
     * back, the rest count against the site's daily quota.
     */
    Mono<ServerResponse> baiduUrls(ServerRequest request) {
        String site = request.queryParam("site").orElse("");
        String token = request.queryParam("token").orElse("");
        // Any non-blank token passes here and it is never matched to the site, whereas Baidu
        // answers an error for a token that was not issued for that site.
        if (token.isBlank()) {
            return baiduError(HttpStatus.UNAUTHORIZED, "token is not valid");
        }
        String siteHost = site.contains("://") ? hostOf(site) : site.split(":")[0];
        if (siteHost == null || siteHost.isBlank()) {
            return baiduError(HttpStatus.BAD_REQUEST, "site init fail");
        }
        return request.bodyToMono(String.class).defaultIfEmpty("").flatMap(body -> {
            List<String> accepted = new ArrayList<>();
            List<String> notSameSite = new ArrayList<>();
            List<String> notValid = new ArrayList<>();
            for (String line : body.split("\\R")) {
                String url = line.trim();
                if (url.isEmpty()) {
                    continue;
                }
                String host = hostOf(url);
                if (host == null) {
                    notValid.add(url);
                } else if (!host.equalsIgnoreCase(siteHost)) {
                    notSameSite.add(url);
                } else {
                    accepted.add(url);
                }
            }
            if (accepted.isEmpty() && notSameSite.isEmpty() && notValid.isEmpty()) {
                return baiduError(HttpStatus.BAD_REQUEST, "empty content");
            }
            String quotaKey = "baidu:" + siteHost;
            if (!take(quotaKey, accepted.size(), BAIDU_DAILY_QUOTA)) {
                return baiduError(HttpStatus.BAD_REQUEST, "over quota");
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("remain", BAIDU_DAILY_QUOTA - usedToday.getOrDefault(quotaKey, 0));
            reply.put("success", accepted.size());
            reply.put("not_same_site", notSameSite);
            reply.put("not_valid", notValid);
            return ServerResponse.ok().bodyValue(reply);
        });
    }

    /**
     * Counts n pushes against the key's daily quota; false (and nothing counted) past it.
     */
    private synchronized boolean take(String key, int n, int quota) {
        if (!LocalDate.now().equals(today)) {
            today = LocalDate.now();
            usedToday.clear();
        }
        int used = usedToday.getOrDefault(key, 0);
        if (used + n > quota) {
            return false;
        }
        usedToday.put(key, used + n);
        return true;
    }

    private static Mono<ServerResponse> oauthError(String error, String description) {
        return ServerResponse.badRequest()
            .bodyValue(Map.of("error", error, "error_description", description));
    }

    private static Mono<ServerResponse> googleError(HttpStatus status, String message,
        String code) {
        return ServerResponse.status(status).bodyValue(Map.of("error",
            Map.of("code", status.value(), "message", message, "status", code)));
    }

    private static Mono<ServerResponse> baiduError(HttpStatus status, String message) {
        return ServerResponse.status(status)
            .bodyValue(Map.of("error", status.value(), "message", message));
    }

    private static String hostOf(String url) {
        try {
            URI uri = URI.create(url);
            return uri.isAbsolute() ? uri.getHost() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String decode(String part) {
        try {
            return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static JsonNode readJson(String text) {
        try {
            JsonNode node = MAPPER.readTree(text);
            return node == null ? MAPPER.createObjectNode() : node;
        } catch (Exception e) {
            return MAPPER.createObjectNode();
        }
    }

    private record IssuedToken(String account, long expiresAt) {
    }
}
