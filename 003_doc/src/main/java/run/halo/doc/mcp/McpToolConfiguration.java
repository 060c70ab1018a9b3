/*
 * Registers DocsmeMcpToolProvider as a bean only when the class
 * run.halo.mcpserver.api.McpToolProvider is on the classpath. Otherwise no provider is created.
 * The factory method hands the injected client, listers, search, document, route, command and
 * entitlement services to the provider's constructor.
 */
package run.halo.doc.mcp;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.search.SearchService;
import run.halo.doc.service.DocService;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.service.EntitlementService;
import run.halo.doc.service.ProjectVersionLister;
import run.halo.doc.theme.DocTreeRouteMap;

@Configuration
@ConditionalOnClass(name = "run.halo.mcpserver.api.McpToolProvider")
class McpToolConfiguration {

    @Bean
    DocsmeMcpToolProvider docsmeMcpToolProvider(
        ReactiveExtensionClient client,
        ProjectVersionLister projectVersionLister,
        DocTreeLister docTreeLister,
        SearchService searchService,
        DocService docService,
        DocTreeRouteMap routeMap,
        DocumentCommandService commandService,
        EntitlementService entitlements
    ) {
        return new DocsmeMcpToolProvider(
            client,
            projectVersionLister,
            docTreeLister,
            searchService,
            docService,
            routeMap,
            commandService,
            entitlements
        );
    }
}
