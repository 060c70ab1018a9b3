/*
 * Registers the plugin's six extension types with Halo's scheme manager when the plugin starts,
 * and unregisters the same six when it stops, so records of these types can be stored and queried
 * only while the plugin runs.
 */
package run.halo.post.resrict.read.starter;

import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.post.resrict.read.starter.extension.AnswerRecord;
import run.halo.post.resrict.read.starter.extension.CommentRecord;
import run.halo.post.resrict.read.starter.extension.LoginRecord;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.extension.ScanCodeRecord;

/**
 * 插件启动类
 */
@Component
public class PostRestrictReadStarterPlugin extends BasePlugin {
    /**
     * Halo's registry of extension schemes, kept from construction so that start and stop work on
     * the same instance.
     */
    private final SchemeManager schemeManager;

    public PostRestrictReadStarterPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        // A new extension type needs a line both here and in stop; without the first it never gets
        // a scheme, and without the second its scheme stays registered after the plugin stops.
        this.schemeManager.register(LoginRecord.class);
        this.schemeManager.register(ScanCodeRecord.class);
        this.schemeManager.register(AnswerRecord.class);
        this.schemeManager.register(CommentRecord.class);
        this.schemeManager.register(PayOrderRecord.class);
        this.schemeManager.register(PayProviderSetting.class);
    }

    @Override
    public void stop() {
        // Unregister takes a Scheme rather than a class, so a scheme is rebuilt from each type
        // here.
        this.schemeManager.unregister(Scheme.buildFromType(AnswerRecord.class));
        this.schemeManager.unregister(Scheme.buildFromType(ScanCodeRecord.class));
        this.schemeManager.unregister(Scheme.buildFromType(LoginRecord.class));
        this.schemeManager.unregister(Scheme.buildFromType(CommentRecord.class));
        this.schemeManager.unregister(Scheme.buildFromType(PayOrderRecord.class));
        this.schemeManager.unregister(Scheme.buildFromType(PayProviderSetting.class));
    }
}
