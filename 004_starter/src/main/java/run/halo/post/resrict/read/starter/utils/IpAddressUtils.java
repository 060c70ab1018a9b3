/*
 * Resolves the client IP of a reactive server request, preferring proxy headers over the
 * connection's remote address.
 */
package run.halo.post.resrict.read.starter.utils;

import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;

public final class IpAddressUtils {

    private static final String UNKNOWN = "unknown";
    /**
     * Checked in this order, and the first header yielding a usable entry wins.
     */
    private static final String[] IP_HEADERS =
        new String[] {"X-Forwarded-For", "X-Real-IP", "CF-Connecting-IP",};

    private IpAddressUtils() {
    }

    public static String getClientIp(ServerRequest request) {
        for (var headerName : IP_HEADERS) {
            var value = request.headers().firstHeader(headerName);
            if (StringUtils.hasText(value)) {
                // A forwarded chain lists the originating client first
                for (var part : value.split("[,;]")) {
                    var ip = part.trim();
                    if (StringUtils.hasText(ip) && !UNKNOWN.equalsIgnoreCase(ip)) {
                        return ip;
                    }
                }
            }
        }
        // If no header yields an address, the socket address is used, and a missing or unresolved
        // one gives "unknown".
        return request.remoteAddress()
            .filter(address -> !address.isUnresolved())
            .map(address -> address.getAddress().getHostAddress())
            .orElse(UNKNOWN);
    }
}
