// The host's generic extension API: list, get, create, update and delete of every registered
// scheme at /apis/{group}/{version}/{plural}[/{name}] (/api/{version}/... for the core group).
package run.halo.launcher;

import java.net.URI;
import java.util.Objects;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;
import reactor.core.publisher.Mono;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.router.SortableRequest;

@Component
@Order(100)
public class ExtensionApi implements RouterFunction<ServerResponse> {

    private final SchemeManager schemeManager;

    private final ReactiveExtensionClient client;

    public ExtensionApi(SchemeManager schemeManager, ReactiveExtensionClient client) {
        this.schemeManager = schemeManager;
        this.client = client;
    }

    private record Target(Scheme scheme, String name) {
    }

    /**
     * The scheme a path names, or null when the path is not a generic extension path.
     */
    Scheme scheme(String path) {
        var target = target(path);
        return target == null ? null : target.scheme();
    }

    private Target target(String path) {
        var parts = path.replaceAll("^/+|/+$", "").split("/");
        int base;
        String group;
        if (parts.length >= 3 && parts[0].equals("api")) {
            group = "";
            base = 1;
        } else if (parts.length >= 4 && parts[0].equals("apis")) {
            group = parts[1];
            base = 2;
        } else {
            return null;
        }
        if (parts.length > base + 3) {
            return null;
        }
        var version = parts[base];
        var plural = parts[base + 1];
        var name = parts.length == base + 3 ? parts[base + 2] : null;
        return schemeManager.schemes().stream()
            .filter(s -> s.groupVersionKind().group().equals(group)
                && s.groupVersionKind().version().equals(version) && s.plural().equals(plural))
            .findFirst()
            .map(scheme -> new Target(scheme, name))
            .orElse(null);
    }

    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        var target = target(request.path());
        if (target == null) {
            return Mono.empty();
        }
        var method = request.method();
        HandlerFunction<ServerResponse> handler = null;
        if (target.name() == null) {
            if (HttpMethod.GET.equals(method)) {
                handler = req -> list(req, target.scheme());
            } else if (HttpMethod.POST.equals(method)) {
                handler = req -> create(req, target.scheme());
            }
        } else if (HttpMethod.GET.equals(method)) {
            handler = req -> client.get(target.scheme().type(), target.name())
                .flatMap(found -> ServerResponse.ok().bodyValue(found));
        } else if (HttpMethod.PUT.equals(method)) {
            handler = req -> update(req, target);
        } else if (HttpMethod.DELETE.equals(method)) {
            handler = req -> client.get(target.scheme().type(), target.name())
                .flatMap(client::delete)
                .flatMap(deleted -> ServerResponse.ok().bodyValue(deleted));
        }
        return Mono.justOrEmpty(handler);
    }

    /**
     * Pages are 1-based; size 0 lists all. Selectors and sort as the host's list requests take
     * them (labelSelector=key=value, fieldSelector=field=value, sort=field,desc).
     */
    private Mono<ServerResponse> list(ServerRequest request, Scheme scheme) {
        var listRequest = new SortableRequest(request.exchange());
        int page = request.queryParam("page").map(Integer::parseInt).orElse(1);
        int size = request.queryParam("size").map(Integer::parseInt).orElse(0);
        return client.listBy(scheme.type(), listRequest.toListOptions(),
                PageRequestImpl.of(page, size, listRequest.getSort()))
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    private Mono<ServerResponse> create(ServerRequest request, Scheme scheme) {
        return body(request, scheme)
            .flatMap(client::create)
            .flatMap(created -> ServerResponse.created(URI.create(request.path() + "/"
                + created.getMetadata().getName())).bodyValue(created));
    }

    private Mono<ServerResponse> update(ServerRequest request, Target target) {
        return body(request, target.scheme())
            .filter(body -> body.getMetadata() != null
                && Objects.equals(target.name(), body.getMetadata().getName()))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "The name in the body must match the path")))
            .flatMap(client::update)
            .flatMap(updated -> ServerResponse.ok().bodyValue(updated));
    }

    /**
     * Reads the body; a missing apiVersion or kind is taken from the path's scheme.
     */
    private static Mono<Unstructured> body(ServerRequest request, Scheme scheme) {
        var gvk = scheme.groupVersionKind();
        return request.bodyToMono(Unstructured.class)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException("Request body required")))
            .map(body -> {
                body.getData().putIfAbsent("apiVersion", gvk.groupVersion().toString());
                body.getData().putIfAbsent("kind", gvk.kind());
                if (!gvk.equals(GroupVersionKind.fromAPIVersionAndKind(body.getApiVersion(),
                    body.getKind()))) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "The body's kind does not match the path");
                }
                return body;
            });
    }
}
