/*
 * Answers a request for a project the current user may not read, based on the project's
 * access-denied behavior. LOGIN_PROMPT renders the access-denied template with a message that
 * depends on whether the user is anonymous. REDIRECT_TO_LOGIN sends anonymous users to /login and
 * shows signed-in users the same prompt. Any other behavior gives 404. The login link and the
 * requested URI are both built from the request's path within the application plus its raw query.
 */
package run.halo.doc.theme;

import java.net.URI;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

import run.halo.app.infra.AnonymousUserConst;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.TemplateNameResolver;
import run.halo.doc.extensions.Project;

@Component
@AllArgsConstructor
public class PrivateDocAccessDeniedHandler {

    static final String TEMPLATE_NAME = "doc-access-denied";

    static final String TEMPLATE_ID = "plugin:docsme:doc-access-denied";

    private final TemplateNameResolver templateNameResolver;

    private final PluginContext pluginContext;

    public Mono<ServerResponse> handle(ServerRequest request, Project project) {
        var behavior = project.getSpec().getAccessDeniedBehavior();
        // Calling equals on the constant tolerates a null behavior, which falls through to 404.
        if (Project.AccessDeniedBehavior.LOGIN_PROMPT.equals(behavior)) {
            return isAnonymous()
                .flatMap(anonymous -> renderPrompt(request, project, anonymous));
        }
        if (Project.AccessDeniedBehavior.REDIRECT_TO_LOGIN.equals(behavior)) {
            return isAnonymous()
                .flatMap(anonymous -> {
                    if (anonymous) {
                        return redirectToLogin(request);
                    }
                    return renderPrompt(request, project, false);
                });
        }
        return ServerResponse.notFound().build();
    }

    Mono<Boolean> isAnonymous() {
        // A missing security context or missing authentication counts as anonymous through
        // defaultIfEmpty(true). Otherwise the principal name is checked against the anonymous user
        // name.
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .filter(Objects::nonNull)
            .map(Principal::getName)
            .map(AnonymousUserConst::isAnonymousUser)
            .defaultIfEmpty(true);
    }

    Mono<ServerResponse> redirectToLogin(ServerRequest request) {
        // Status 302 with the login URI in the Location header, which carries the requested page
        // as redirect_uri.
        return ServerResponse.status(302).location(loginUri(request)).build();
    }

    Mono<ServerResponse> renderPrompt(
        ServerRequest request,
        Project project,
        boolean anonymous
    ) {
        // Anonymous visitors are asked to log in. Signed-in users are told they lack access to
        // this project.
        var message = anonymous
            ? "请登录后访问此文档项目。"
            : "当前登录用户没有访问此文档项目的权限。";
        // Map.of rejects null values, so the project, plugin name and plugin version must be
        // non-null here. versions and languages are passed as empty lists.
        Map<String, Object> model = Map.of(
            "project", project,
            "plugin", Map.of(
                "name", pluginContext.getName(),
                "version", pluginContext.getVersion()
            ),
            "loginUrl", loginUri(request).toASCIIString(),
            "requestedUri", requestedUri(request),
            "authenticated", !anonymous,
            "message", message,
            "versions", List.of(),
            "languages", List.of(),
            "_templateId", TEMPLATE_ID
        );
        return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), TEMPLATE_NAME)
            .flatMap(templateName -> ServerResponse.ok().render(templateName, model));
    }

    URI loginUri(ServerRequest request) {
        // encode() percent-encodes characters that are illegal in each URI component, such as
        // non-ASCII path text inside the redirect_uri value.
        return UriComponentsBuilder.fromPath("/login")
            .queryParam("redirect_uri", requestedUri(request))
            .build()
            .encode()
            .toUri();
    }

    String requestedUri(ServerRequest request) {
        var httpRequest = request.exchange().getRequest();
        // pathWithinApplication leaves out any context path, so the value is relative to the
        // application root.
        var path = httpRequest.getPath().pathWithinApplication().value();
        // The raw query keeps its existing percent-encoding. For example, /docs/a?x=1 gives
        // /docs/a?x=1, and with no query /docs/a gives /docs/a.
        var query = request.uri().getRawQuery();
        return query == null ? path : path + "?" + query;
    }
}
