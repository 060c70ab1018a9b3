/*
 * Registers the page MCP tool provider as a Spring bean only when the MCP server's tool provider
 * interface is on the classpath, handing it the page, content policy, theme, preview and external
 * URL services its tools call.
 */
package run.halo.aipagebuilder.mcp;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import run.halo.aipagebuilder.content.ContentPolicy;
import run.halo.aipagebuilder.page.PagePreviewStore;
import run.halo.aipagebuilder.page.PageService;
import run.halo.aipagebuilder.theme.ThemeContextService;
import run.halo.app.infra.ExternalUrlSupplier;

/**
 * The condition names the class as a string, so this configuration can still be read when the MCP
 * server classes are absent, and the bean is simply skipped then.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(name = "run.halo.mcpserver.api.McpToolProvider")
public class PageMcpConfiguration {

    @Bean
    PageMcpToolProvider pageMcpToolProvider(
        PageService pages,
        ContentPolicy policy,
        ThemeContextService themes,
        PagePreviewStore previews,
        ExternalUrlSupplier urls
    ) {
        return new PageMcpToolProvider(pages, policy, themes, previews, urls);
    }
}
