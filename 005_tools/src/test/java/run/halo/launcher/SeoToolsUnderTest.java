package run.halo.launcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.yaml.snakeyaml.Yaml;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.InMemoryExtensionClient;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.PluginContext;
import run.halo.app.security.AdditionalWebFilter;
import run.halo.app.security.AfterSecurityWebFilter;
import run.halo.app.theme.dialect.TemplateHeadProcessor;
import run.halo.seo.tools.extension.CrawlRecord;

/**
 * The SEO tools plugin behind its licence check: its child context built as the launcher builds
 * it (same per-plugin beans, same package scan, its settings ConfigMap applied), but without
 * start(). Its endpoints, routes, filters, reconciler and head processor are then joined to the
 * running program as the launcher joins a started plugin's. One per running program.
 */
public final class SeoToolsUnderTest {

    public static final String CONFIG_MAP = "seo-tools-configmap";

    private static final Map<ApplicationContext, AnnotationConfigApplicationContext> CONTEXTS =
        new ConcurrentHashMap<>();

    private SeoToolsUnderTest() {
    }

    public static synchronized AnnotationConfigApplicationContext context(ApplicationContext root) {
        return CONTEXTS.computeIfAbsent(root, SeoToolsUnderTest::build);
    }

    private static AnnotationConfigApplicationContext build(ApplicationContext root) {
        var client = root.getBean(InMemoryExtensionClient.class);
        var manager = root.getBean(HostPluginManager.class);
        applySettings(client);
        // The CrawlRecord scheme that start() registers once licensed.
        if (root.getBean(SchemeManager.class).fetch(
            run.halo.app.extension.GroupVersionKind.fromExtension(CrawlRecord.class)).isEmpty()) {
            root.getBean(SchemeManager.class).register(CrawlRecord.class);
        }
        var context = new AnnotationConfigApplicationContext();
        context.setId("plugin:seo-tools:under-test");
        context.setParent(root);
        var beans = context.getBeanFactory();
        beans.registerSingleton("pluginContext", PluginContext.builder().name("seo-tools")
            .version("1.0.0").configMapName(CONFIG_MAP).build());
        beans.registerSingleton("settingFetcher", new ConfigMapSettingFetcher(client, CONFIG_MAP));
        beans.registerSingleton("pluginWrapper", manager.getPlugin("seo-tools"));
        context.scan("run.halo.seo.tools");
        context.refresh();
        for (var reconciler : HostPluginManager.localBeans(context, Reconciler.class)) {
            @SuppressWarnings("unchecked")
            var typed = (Reconciler<Reconciler.Request>) reconciler;
            typed.setupWith(new ControllerBuilder(typed, client)).start();
        }
        root.getBean(PluginMounts.class).mount("seo-tools-under-test",
            HostPluginManager.localBeans(context, CustomEndpoint.class),
            HostPluginManager.localBeans(context, org.springframework.web.reactive.function
                .server.RouterFunction.class).stream()
                .map(SeoToolsUnderTest::router).toList(),
            HostPluginManager.localBeans(context, AdditionalWebFilter.class),
            HostPluginManager.localBeans(context, AfterSecurityWebFilter.class));
        // Host events reach it as the launcher hands them on into a started plugin.
        ((ConfigurableApplicationContext) root).addApplicationListener(event -> {
            if (event.getClass().getName().startsWith("run.halo.app.event.")) {
                context.getBean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME,
                    ApplicationEventMulticaster.class).multicastEvent(event);
            }
        });
        var rootBeans = ((ConfigurableApplicationContext) root).getBeanFactory();
        HostPluginManager.localBeans(context, TemplateHeadProcessor.class).forEach(processor ->
            rootBeans.registerSingleton("seoToolsHead" + processor.hashCode(), processor));
        return context;
    }

    @SuppressWarnings("unchecked")
    private static org.springframework.web.reactive.function.server.RouterFunction<
        org.springframework.web.reactive.function.server.ServerResponse> router(Object router) {
        return (org.springframework.web.reactive.function.server.RouterFunction<
            org.springframework.web.reactive.function.server.ServerResponse>) router;
    }

    /**
     * The plugin's extensions/*.yaml ConfigMap with the setting defaults, as the launcher applies
     * it.
     */
    @SuppressWarnings("unchecked")
    private static void applySettings(InMemoryExtensionClient client) {
        if (client.fetch(ConfigMap.class, CONFIG_MAP).hasElement().block()) {
            return;
        }
        try (var in = new ClassPathResource("extensions/seo-tools-configmap.yaml")
            .getInputStream()) {
            client.create(new Unstructured((Map<String, Object>) new Yaml().load(in))).block();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets setting groups (group to JSON) and tells the plugin, as the host does on a change.
     */
    public static void setSettings(ApplicationContext root, Map<String, String> groups) {
        var context = context(root);
        var client = root.getBean(InMemoryExtensionClient.class);
        var configMap = client.fetch(ConfigMap.class, CONFIG_MAP).block();
        var data = new HashMap<>(configMap.getData());
        data.putAll(groups);
        configMap.setData(data);
        client.update(configMap).block();
        context.publishEvent(new PluginConfigUpdatedEvent(root));
    }

    public static String setting(ApplicationContext root, String group) {
        context(root);
        return root.getBean(InMemoryExtensionClient.class).fetch(ConfigMap.class, CONFIG_MAP)
            .block().getData().get(group);
    }

}
