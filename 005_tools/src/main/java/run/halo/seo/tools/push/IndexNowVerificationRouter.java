/*
 * Serves the configured IndexNow key as plain text at /indexnow.txt, which search engines fetch to
 * verify the key named in a push request; it answers 404 while no non-blank key is configured.
 */
package run.halo.seo.tools.push;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

@Configuration
public class IndexNowVerificationRouter {

    /**
     * Shared with IndexNowPushStrategy.buildKeyLocation, so the advertised keyLocation and the
     * served path use the same file name.
     */
    static final String KEY_FILE_NAME = "indexnow.txt";

    @Bean
    public RouterFunction<ServerResponse> indexNowKeyRoute(PushConfigStore pushConfigStore) {
        return RouterFunctions.route()
                .GET("/" + KEY_FILE_NAME, request -> {
                    // Read on each request, so a new key is served at once. Only the key is
                    // checked, so it is served even when pushing is switched off.
                    PushConfig config = pushConfigStore.getConfig();
                    if (config.getIndexNow() != null) {
                        String key = config.getIndexNow().getKey();
                        if (key != null && !key.isBlank()) {
                            return ServerResponse.ok()
                                    .contentType(MediaType.TEXT_PLAIN)
                                    .bodyValue(key);
                        }
                    }
                    return ServerResponse.notFound().build();
                })
                .build();
    }
}
