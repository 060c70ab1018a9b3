/*
 * Starts and stops the plugin's crawl-record support. start requires the license check to pass and
 * throws otherwise, so the plugin does not come up unlicensed. It then registers the CrawlRecord
 * extension scheme with two indexes, so records can be queried by status code and by spider
 * vendor. stop unregisters the same scheme. @EnableScheduling turns on @Scheduled methods for the
 * plugin's beans, such as the nightly retention job.
 */
package run.halo.seo.tools;

import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexAttributeFactory;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.seo.tools.extension.CrawlRecord;
import run.halo.seo.tools.license.CheckLicense;

@Component
@EnableScheduling
public class SeoToolsPlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    public SeoToolsPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        if (!CheckLicense.hasLicensed()) {
            throw new RuntimeException("Refuse to start plugin due to invalid license.");
        }
        schemeManager.register(CrawlRecord.class, indexSpecs -> {
            // The status code is indexed as its decimal string, so 404 is stored as "404" and
            // lookups must use that text.
            indexSpecs.add(new IndexSpec()
                .setName("spec.statusCode")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(CrawlRecord.class,
                    record -> String.valueOf(record.getSpec().getStatusCode()))));
            indexSpecs.add(new IndexSpec()
                .setName("spec.spiderVendor")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(CrawlRecord.class,
                    record -> record.getSpec().getSpiderVendor())));
        });
    }

    @Override
    public void stop() {
        schemeManager.unregister(Scheme.buildFromType(CrawlRecord.class));
    }
}
