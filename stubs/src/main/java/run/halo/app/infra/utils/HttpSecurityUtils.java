// Stand-in for the host's outbound HTTP safety helpers: a client that refuses loopback, private,
// link-local and other non-public addresses (names are checked after resolution, IP literals as
// given), and a response size cap. Runs and tests serve pages to it only through the setting
// halo.web-fetch.hosts ("name=host:port,..."), which points chosen names at this machine.
package run.halo.app.infra.utils;

import io.netty.resolver.AbstractAddressResolver;
import io.netty.resolver.AddressResolver;
import io.netty.resolver.AddressResolverGroup;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Promise;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.springframework.core.env.Environment;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferLimitException;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import reactor.netty.http.client.HttpClient;

public final class HttpSecurityUtils {

    private static volatile Environment environment;

    private HttpSecurityUtils() {
    }

    public static HttpClient secureHttpClient() {
        return HttpClient.create().resolver(new PublicAddressResolverGroup());
    }

    public static ExchangeFilterFunction maxResponseSizeFilter(int maxBytes) {
        return (request, next) -> next.exchange(request).map(response -> {
            var received = new AtomicLong();
            return response.mutate().body(body -> body.<DataBuffer>handle((buffer, sink) -> {
                if (received.addAndGet(buffer.readableByteCount()) > maxBytes) {
                    DataBufferUtils.release(buffer);
                    sink.error(new DataBufferLimitException(
                        "Response exceeds the limit of " + maxBytes + " bytes"));
                } else {
                    sink.next(buffer);
                }
            })).build();
        });
    }

    static InetSocketAddress publicAddress(InetSocketAddress address) throws UnknownHostException {
        var host = address.getHostString();
        var served = served(host);
        if (served != null) {
            return served;
        }
        var candidates = address.isUnresolved() ? InetAddress.getAllByName(host)
            : new InetAddress[] {address.getAddress()};
        for (var candidate : candidates) {
            if (!isPublic(candidate)) {
                throw new UnknownHostException("Refused non-public address "
                    + candidate.getHostAddress() + " of " + host);
            }
        }
        return new InetSocketAddress(candidates[0], address.getPort());
    }

    static boolean isPublic(InetAddress address) {
        var bytes = address.getAddress();
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()
            || address.isLinkLocalAddress() || address.isSiteLocalAddress()
            || address.isMulticastAddress()) {
            return false;
        }
        if (address instanceof Inet4Address) {
            // 0.0.0.0/8, 100.64.0.0/10 (shared address space), 198.18.0.0/15 and 240.0.0.0/4.
            int first = bytes[0] & 0xff;
            int second = bytes[1] & 0xff;
            return first != 0 && !(first == 100 && (second & 0xc0) == 64)
                && !(first == 198 && (second & 0xfe) == 18) && first < 240;
        }
        // fc00::/7 unique local addresses, and IPv4-mapped forms of the ranges above.
        if (address instanceof Inet6Address) {
            if ((bytes[0] & 0xfe) == 0xfc) {
                return false;
            }
            var mapped = true;
            for (int index = 0; index < 10; index++) {
                mapped &= bytes[index] == 0;
            }
            if (mapped && (bytes[10] & 0xff) == 0xff && (bytes[11] & 0xff) == 0xff) {
                try {
                    return isPublic(InetAddress.getByAddress(
                        new byte[] {bytes[12], bytes[13], bytes[14], bytes[15]}));
                } catch (UnknownHostException e) {
                    return false;
                }
            }
        }
        return true;
    }

    private static InetSocketAddress served(String host) {
        var current = environment;
        var setting = current == null ? "" : current.getProperty("halo.web-fetch.hosts", "");
        for (var entry : setting.split(",")) {
            var parts = entry.strip().split("=", 2);
            if (parts.length == 2 && parts[0].strip().equalsIgnoreCase(host)) {
                var target = parts[1].strip();
                var colon = target.lastIndexOf(':');
                return new InetSocketAddress(target.substring(0, colon),
                    Integer.parseInt(target.substring(colon + 1)));
            }
        }
        return null;
    }

    /**
     * Hands the setting to the static helpers; read at each lookup, so it may name the server's
     * own port.
     */
    @Component
    static class Settings {

        Settings(Environment environment) {
            HttpSecurityUtils.environment = environment;
        }
    }

    private static final class PublicAddressResolverGroup
        extends AddressResolverGroup<InetSocketAddress> {

        @Override
        protected AddressResolver<InetSocketAddress> newResolver(EventExecutor executor) {
            return new AbstractAddressResolver<>(executor, InetSocketAddress.class) {
                // Every address is checked, IP literals included.
                @Override
                protected boolean doIsResolved(InetSocketAddress address) {
                    return false;
                }

                @Override
                protected void doResolve(InetSocketAddress address,
                    Promise<InetSocketAddress> promise) {
                    try {
                        promise.setSuccess(publicAddress(address));
                    } catch (UnknownHostException | RuntimeException e) {
                        promise.setFailure(e);
                    }
                }

                @Override
                protected void doResolveAll(InetSocketAddress address,
                    Promise<List<InetSocketAddress>> promise) {
                    try {
                        promise.setSuccess(List.of(publicAddress(address)));
                    } catch (UnknownHostException | RuntimeException e) {
                        promise.setFailure(e);
                    }
                }
            };
        }
    }
}
