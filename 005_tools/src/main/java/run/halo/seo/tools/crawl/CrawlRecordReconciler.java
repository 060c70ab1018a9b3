/*
 * Moves CrawlRecord extension objects into CrawlRecordStore. For each reconcile request the named
 * object is fetched. If it exists and is not marked deleted, it is converted, saved to the store
 * and then deleted through the extension client. syncAllOnStart queues every existing CrawlRecord
 * at startup, so stored extensions are moved then.
 */
package run.halo.seo.tools.crawl;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.seo.tools.extension.CrawlRecord;

@Component
@AllArgsConstructor
public class CrawlRecordReconciler implements Reconciler<Reconciler.Request> {
    private final ExtensionClient client;
    private final CrawlRecordStore crawlRecordStore;

    @Override
    public Result reconcile(Request request) {
        client.fetch(CrawlRecord.class, request.name())
            .ifPresent(crawlRecord -> {
                // Objects already marked for deletion are not copied again.
                if (ExtensionUtil.isDeleted(crawlRecord)) {
                    return;
                }
                CrawlRecordData record = toCrawlRecordData(crawlRecord);
                crawlRecordStore.save(record);
                // Deletion happens only after save returns, so a save that throws leaves the
                // object in place.
                client.delete(crawlRecord);
            });
        // A missing object also ends with doNotRetry.
        return Result.doNotRetry();
    }

    private CrawlRecordData toCrawlRecordData(CrawlRecord crawlRecord) {
        CrawlRecordData record = new CrawlRecordData();
        record.setId(crawlRecord.getMetadata().getName());
        record.setPagePath(crawlRecord.getSpec().getPagePath());
        record.setSpiderVendor(crawlRecord.getSpec().getSpiderVendor());
        record.setResponseTimeMs(crawlRecord.getSpec().getResponseTimeMs());
        record.setContentSize(crawlRecord.getSpec().getContentSize());
        record.setStatusCode(crawlRecord.getSpec().getStatusCode());
        // The extension's creation time becomes crawledAt; the user agent is not copied and stays
        // null.
        record.setCrawledAt(crawlRecord.getMetadata().getCreationTimestamp());
        return record;
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new CrawlRecord())
            .syncAllOnStart(true)
            .build();
    }
}
