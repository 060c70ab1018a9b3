// Stand-in for the host's reading of JSON Patch bodies: the patch library is built on Jackson 2,
// so bodies of type application/json-patch+json are read with the host's Jackson 2 mapper ahead
// of the Jackson 3 JSON codec.
package run.halo.app.infra;

import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import run.halo.app.infra.utils.JsonUtils;

@Component
@SuppressWarnings("removal")
public class JsonPatchCodecConfigurer implements WebFluxConfigurer {

    public static final MediaType JSON_PATCH = MediaType.valueOf("application/json-patch+json");

    @Override
    public void configureHttpMessageCodecs(ServerCodecConfigurer configurer) {
        configurer.customCodecs().register(new Jackson2JsonDecoder(JsonUtils.mapper(), JSON_PATCH));
    }
}
