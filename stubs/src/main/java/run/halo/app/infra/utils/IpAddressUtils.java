// Stand-in for the host's client IP helpers: forwarding headers first, then the remote address.
package run.halo.app.infra.utils;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;

public final class IpAddressUtils {

    private static final String UNKNOWN = "unknown";

    private static final String[] IP_HEADERS = {"X-Forwarded-For", "X-Real-IP",
        "CF-Connecting-IP"};

    private IpAddressUtils() {
    }

    public static String getIpAddress(ServerRequest request) {
        return getClientIp(request.exchange().getRequest());
    }

    public static String getClientIp(ServerHttpRequest request) {
        for (var headerName : IP_HEADERS) {
            var value = request.getHeaders().getFirst(headerName);
            if (StringUtils.hasText(value)) {
                for (var part : value.split("[,;]")) {
                    var ip = part.trim();
                    if (StringUtils.hasText(ip) && !UNKNOWN.equalsIgnoreCase(ip)) {
                        return ip;
                    }
                }
            }
        }
        var remote = request.getRemoteAddress();
        if (remote == null || remote.isUnresolved()) {
            return UNKNOWN;
        }
        return remote.getAddress().getHostAddress();
    }
}
