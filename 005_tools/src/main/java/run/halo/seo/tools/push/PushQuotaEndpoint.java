/*
 * Serves GET /push-quotas under console.api.seo.halo.run/v1alpha1 and reports the remaining daily
 * quota for each push service. Each request reads the current snapshot from PushConfigStore to
 * find which services are enabled, then asks PushQuotaTracker for their figures. A service that is
 * disabled or has no config block is reported as null, and IndexNow is never tracked.
 */
package run.halo.seo.tools.push;

import java.util.HashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
public class PushQuotaEndpoint implements CustomEndpoint {

    private final PushQuotaTracker pushQuotaTracker;
    private final PushConfigStore pushConfigStore;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return RouterFunctions.route()
                .GET("/push-quotas", request -> {
                    PushConfig config = pushConfigStore.getConfig();
                    // Google: 仅在已启用时返回
                    Integer googleRemaining = config.getGoogle() != null && config.getGoogle().isEnabled()
                            ? pushQuotaTracker.getGoogleRemaining()
                            : null;
                    // Baidu: 仅在已启用时返回，null 也表示尚无剩余量数据
                    Integer baiduRemaining = config.getBaidu() != null && config.getBaidu().isEnabled()
                            ? pushQuotaTracker.getBaiduRemain()
                            : null;
                    // IndexNow: 始终为 null
                    var result = new HashMap<String, Object>();
                    // A HashMap is used because it accepts null values, so the body always carries
                    // all three keys. For example, with Google enabled and nothing sent today, and
                    // Baidu disabled, the body is {"google":200,"baidu":null,"indexNow":null}.
                    result.put("google", googleRemaining);
                    result.put("baidu", baiduRemaining);
                    result.put("indexNow", null);
                    return ServerResponse.ok().bodyValue(result);
                })
                .build();
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.seo.halo.run/v1alpha1");
    }
}
