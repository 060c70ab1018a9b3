// The host's plugin manager: finds each plugin on the class path, gives it a child context with
// the host's per-plugin beans, calls start/stop/delete, applies its extension resources, runs its
// reconcilers, mounts its endpoints, routes and filters, and records its state.
package run.halo.launcher;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import lombok.extern.slf4j.Slf4j;
import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginState;
import org.pf4j.PluginStateEvent;
import org.pf4j.PluginWrapper;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;
import reactor.core.scheduler.Schedulers;
import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.InMemoryExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.SpringPluginManager;
import run.halo.app.security.AdditionalWebFilter;
import run.halo.app.security.AfterSecurityWebFilter;

@Slf4j
@Component
public class HostPluginManager extends DefaultPluginManager
    implements SpringPluginManager, DisposableBean {

    private final ApplicationContext rootContext;

    private final InMemoryExtensionClient client;

    private final PluginMounts mounts;

    private final Map<String, Loaded> loaded = new LinkedHashMap<>();

    private final List<Controller> hostControllers = new ArrayList<>();

    private static final class Loaded {

        private final Class<? extends BasePlugin> pluginClass;

        private final Plugin manifest;

        private final String base;

        private final PluginWrapper wrapper;

        private AnnotationConfigApplicationContext context;

        private List<Controller> controllers = List.of();

        private Loaded(Class<? extends BasePlugin> pluginClass, Plugin manifest, String base,
            PluginWrapper wrapper) {
            this.pluginClass = pluginClass;
            this.manifest = manifest;
            this.base = base;
            this.wrapper = wrapper;
        }
    }

    public HostPluginManager(ApplicationContext rootContext, InMemoryExtensionClient client,
        PluginMounts mounts, LauncherProperties properties) {
        super(properties.getWorkDir().resolve("plugins"));
        this.rootContext = rootContext;
        this.client = client;
        this.mounts = mounts;
        client.watch(change -> {
            if (!GroupVersionKind.fromExtension(ConfigMap.class).equals(change.gvk())) {
                return;
            }
            loaded.values().stream()
                .filter(p -> p.context != null
                    && Objects.equals(p.manifest.getSpec().getConfigMapName(), change.name()))
                .map(p -> p.context)
                // Sent off the writer's thread: a listener may block, and the write may run on a
                // non-blocking one.
                .forEach(context -> Schedulers.boundedElastic().schedule(() -> {
                    if (context.isActive()) {
                        context.publishEvent(new PluginConfigUpdatedEvent(this));
                    }
                }));
        });
    }

    @Override
    public ApplicationContext getRootContext() {
        return rootContext;
    }

    /**
     * The context of a started plugin, or null.
     */
    public ApplicationContext getPluginContext(String name) {
        var plugin = loaded.get(name);
        return plugin == null ? null : plugin.context;
    }

    public List<ApplicationContext> startedContexts() {
        return loaded.values().stream().filter(p -> p.context != null)
            .map(p -> (ApplicationContext) p.context).toList();
    }

    @EventListener(ApplicationReadyEvent.class)
    public void startAll() {
        mounts.mount("host", new ArrayList<>(rootContext.getBeansOfType(CustomEndpoint.class)
            .values()), List.of(), List.of(), List.of());
        hostControllers.addAll(startControllers(rootContext));
        discover();
        loaded.keySet().forEach(this::startPlugin);
    }

    /**
     * Host events are handed on into every started plugin (a plugin's own events reach the root
     * through Spring's parent propagation).
     */
    @EventListener
    public void forwardHostEvent(ApplicationEvent event) {
        if (!event.getClass().getName().startsWith("run.halo.app.event.")) {
            return;
        }
        loaded.values().stream().filter(p -> p.context != null).forEach(p -> p.context
            .getBean(AnnotationConfigApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME,
                org.springframework.context.event.ApplicationEventMulticaster.class)
            .multicastEvent(event));
    }

    /**
     * Unlike pf4j, which loads each plugin from its own jar or folder under the plugins root
     * through a separate plugin class loader, plugins here are found by scanning the class path
     * under run.halo for BasePlugin subclasses outside run.halo.app. Each wrapper is given the
     * class loader that already loaded the class.
     */
    @SuppressWarnings("unchecked")
    private void discover() {
        var scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(BasePlugin.class));
        for (var candidate : scanner.findCandidateComponents("run.halo")) {
            var className = candidate.getBeanClassName();
            if (className == null || className.startsWith("run.halo.app.")) {
                continue;
            }
            try {
                var type = (Class<? extends BasePlugin>) Class.forName(className);
                var base = type.getProtectionDomain().getCodeSource().getLocation().toString();
                var manifest = readManifest(base, type);
                var name = manifest.getMetadata().getName();
                var descriptor = new DefaultPluginDescriptor(name,
                    manifest.getSpec().getDisplayName(), className,
                    manifest.getSpec().getVersion(), "*", "", "");
                var wrapper = new PluginWrapper(this, descriptor, Path.of(name),
                    type.getClassLoader());
                wrapper.setPluginState(PluginState.RESOLVED);
                plugins.put(name, wrapper);
                loaded.put(name, new Loaded(type, manifest, base, wrapper));
            } catch (ClassNotFoundException | IOException e) {
                log.error("Cannot load plugin {}", className, e);
            }
        }
    }

    private static List<Resource> resources(String base, String pattern) throws IOException {
        return java.util.Arrays.stream(new PathMatchingResourcePatternResolver()
                .getResources("classpath*:" + pattern))
            .filter(resource -> {
                try {
                    return resource.getURL().toString().startsWith(base);
                } catch (IOException e) {
                    return false;
                }
            }).toList();
    }

    private static Plugin readManifest(String base, Class<?> type) throws IOException {
        for (var resource : resources(base, "plugin.yaml")) {
            for (var document : Seeder.yamlDocuments(resource)) {
                return Unstructured.OBJECT_MAPPER.convertValue(document, Plugin.class);
            }
        }
        log.warn("No plugin.yaml beside {}, naming the plugin after its class", type.getName());
        var manifest = new Plugin();
        var metadata = new Metadata();
        metadata.setName(type.getSimpleName().toLowerCase());
        manifest.setMetadata(metadata);
        manifest.getSpec().setVersion("0.0.0");
        return manifest;
    }

    /**
     * The plugin's context: its whole package when it starts; only the plugin class itself when it
     * is deleted, so that deleting runs none of the plugin's other beans.
     */
    private AnnotationConfigApplicationContext createContext(Loaded plugin, boolean scan) {
        var name = plugin.manifest.getMetadata().getName();
        var spec = plugin.manifest.getSpec();
        var context = new AnnotationConfigApplicationContext();
        context.setId("plugin:" + name);
        context.setParent(rootContext);
        context.setClassLoader(plugin.pluginClass.getClassLoader());
        var beans = context.getBeanFactory();
        beans.registerSingleton("pluginContext", PluginContext.builder().name(name)
            .version(spec.getVersion()).configMapName(spec.getConfigMapName()).build());
        beans.registerSingleton("settingFetcher",
            new ConfigMapSettingFetcher(client, spec.getConfigMapName()));
        beans.registerSingleton("pluginWrapper", plugin.wrapper);
        if (scan) {
            // Scanned components are named by their class's full name, as the host does, so a
            // component and a @Bean method of the same simple name do not clash.
            context.setBeanNameGenerator(FullyQualifiedAnnotationBeanNameGenerator.INSTANCE);
            context.scan(plugin.pluginClass.getPackageName());
        } else {
            context.register(plugin.pluginClass);
        }
        context.refresh();
        return context;
    }

    /**
     * Unlike pf4j's startPlugin, this starts no plugins this one depends on first, and it does not
     * check whether the plugin is disabled. A failure while starting is logged and recorded as
     * FAILED here, and the method returns that state.
     */
    @Override
    public synchronized PluginState startPlugin(String name) {
        var plugin = loaded.get(name);
        if (plugin == null) {
            throw new IllegalArgumentException("Unknown plugin " + name);
        }
        if (plugin.context != null) {
            return PluginState.STARTED;
        }
        var oldState = plugin.wrapper.getPluginState();
        try {
            plugin.context = createContext(plugin, true);
            plugin.context.getBean(plugin.pluginClass).start();
            applyExtensions(plugin);
            plugin.controllers = startControllers(plugin.context);
            mounts.mount(name, localBeans(plugin.context, CustomEndpoint.class),
                routers(plugin.context), localBeans(plugin.context, AdditionalWebFilter.class),
                localBeans(plugin.context, AfterSecurityWebFilter.class));
            setState(plugin, PluginState.STARTED, oldState);
            log.info("Started plugin {} {}", name, plugin.manifest.getSpec().getVersion());
        } catch (RuntimeException e) {
            log.error("Plugin {} failed to start: {}", name, e.getMessage(), e);
            plugin.wrapper.setFailedException(e);
            closeContext(plugin);
            setState(plugin, PluginState.FAILED, oldState);
        }
        return plugin.wrapper.getPluginState();
    }

    /**
     * Unlike pf4j's stopPlugin, which first stops the plugins that depend on this one, this stops
     * only the named plugin. Its context is still closed and its state set to STOPPED when the
     * plugin's own stop() throws.
     */
    @Override
    public synchronized PluginState stopPlugin(String name) {
        var plugin = loaded.get(name);
        if (plugin == null || plugin.context == null) {
            return plugin == null ? null : plugin.wrapper.getPluginState();
        }
        var oldState = plugin.wrapper.getPluginState();
        try {
            plugin.context.getBean(plugin.pluginClass).stop();
        } finally {
            closeContext(plugin);
            setState(plugin, PluginState.STOPPED, oldState);
        }
        return PluginState.STOPPED;
    }

    /**
     * Unlike pf4j's deletePlugin, no plugin file is removed from disk. Deleting only drops the
     * stored Plugin record and removes the plugin from this manager's maps, so it is not listed
     * again unless discovery runs again.
     */
    @Override
    public synchronized boolean deletePlugin(String name) {
        var plugin = loaded.get(name);
        if (plugin == null) {
            return false;
        }
        stopPlugin(name);
        var context = createContext(plugin, false);
        try {
            context.getBean(plugin.pluginClass).delete();
        } finally {
            context.close();
        }
        client.fetch(Plugin.class, name).flatMap(client::delete).block();
        loaded.remove(name);
        plugins.remove(name);
        return true;
    }

    private void closeContext(Loaded plugin) {
        var name = plugin.manifest.getMetadata().getName();
        mounts.unmount(name);
        plugin.controllers.forEach(Controller::dispose);
        plugin.controllers = List.of();
        if (plugin.context != null) {
            plugin.context.close();
            plugin.context = null;
        }
    }

    private void setState(Loaded plugin, PluginState state, PluginState oldState) {
        plugin.wrapper.setPluginState(state);
        var record = client.fetch(Plugin.class, plugin.manifest.getMetadata().getName())
            .blockOptional()
            .orElseGet(() -> Unstructured.OBJECT_MAPPER.convertValue(plugin.manifest,
                Plugin.class));
        record.getSpec().setVersion(plugin.manifest.getSpec().getVersion());
        record.getStatus().setPhase(state.name());
        if (record.getMetadata().getVersion() == null) {
            client.create(record).block();
        } else {
            client.update(record).block();
        }
        firePluginStateEvent(new PluginStateEvent(this, plugin.wrapper, oldState));
    }

    /**
     * Each document of the plugin's extensions/*.yaml is created unless it already exists.
     */
    private void applyExtensions(Loaded plugin) {
        try {
            for (var resource : resources(plugin.base, "extensions/*.yaml")) {
                for (var document : Seeder.yamlDocuments(resource)) {
                    Seeder.createIfAbsent(client, new Unstructured(document));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the plugin's extensions", e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Controller> startControllers(ApplicationContext context) {
        var controllers = new ArrayList<Controller>();
        for (var reconciler : localBeans(context, Reconciler.class)) {
            var controller = reconciler.setupWith(
                new ControllerBuilder((Reconciler<Reconciler.Request>) reconciler, client));
            controller.start();
            controllers.add(controller);
        }
        return controllers;
    }

    @SuppressWarnings("unchecked")
    private static List<RouterFunction<ServerResponse>> routers(ApplicationContext context) {
        var routers = new ArrayList<RouterFunction<ServerResponse>>();
        localBeans(context, RouterFunction.class).forEach(
            router -> routers.add((RouterFunction<ServerResponse>) router));
        return routers;
    }

    /**
     * The beans of a type defined in this context itself (not its parent), in @Order order.
     */
    static <T> List<T> localBeans(ApplicationContext context, Class<T> type) {
        var beans = new ArrayList<>(context.getBeansOfType(type).values());
        AnnotationAwareOrderComparator.sort(beans);
        return beans;
    }

    @Override
    public void destroy() {
        new ArrayList<>(loaded.keySet()).forEach(name -> {
            try {
                stopPlugin(name);
            } catch (RuntimeException e) {
                log.warn("Plugin {} failed to stop", name, e);
            }
        });
        hostControllers.forEach(Controller::dispose);
    }
}
