/*
 * Runs as a controller over SmsCodeRecord extensions and blocks for up to one minute on each
 * reactive fetch and update. Every path except the not-yet-expired one resolves to an empty Mono,
 * so reconcile returns null. Records are removed by writing a deletion timestamp through update
 * rather than by calling delete.
 */
package run.halo.app.sms.reconciler;

import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.sms.extension.SmsCodeRecord;

/**
 * Cleans up expired SMS code records from extension storage.
 *
 * <p>Records that have not expired yet are requeued until they do. Expired reservations are
 * kept, but their code and claim annotations are cleared; other expired records are deleted.
 */
@Slf4j
@Component
class SmsCodeRecordReconciler implements Reconciler<Reconciler.Request> {

    private final ReactiveExtensionClient client;

    /**
     * Not final and read only through instant(), so it is the single source of "now" for the
     * expiry check and the deletion timestamp.
     */
    private Clock clock = Clock.systemDefaultZone();

    SmsCodeRecordReconciler(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public Result reconcile(Request request) {
        return client.fetch(SmsCodeRecord.class, request.name())
            .flatMap(record -> {
                if (ExtensionUtil.isDeleted(record)) {
                    return Mono.empty();
                }

                if (record.getSpec() == null) {
                    return Mono.empty();
                }

                var createInstant = record.getSpec().getCreateInstant();
                var duration = record.getSpec().getDuration();

                // A record missing either field is left untouched and is not requeued.
                if (createInstant == null || duration == null) {
                    return Mono.empty();
                }

                // Duration is in seconds: a createInstant of 12:00:00 with duration 300 expires at
                // 12:05:00, so a reconcile at 12:02:00 requeues with a three-minute delay.
                var expiresAt = createInstant.plusSeconds(duration);
                var now = clock.instant();
                if (now.isBefore(expiresAt)) {
                    var delay = Duration.between(now, expiresAt);
                    return Mono.just(Result.requeue(delay));
                }

                // Whether a record is a reservation is decided from the request name, not from the
                // record contents.
                if (SmsCodeRecord.isReservation(request.name())) {
                    return clearReservation(record);
                }

                record.getMetadata().setDeletionTimestamp(now);
                return client.update(record)
                    .doOnNext(
                        deleted -> log.info("Cleanup expired SMS code record: {}", request.name()))
                    .then(Mono.empty());
            })
            .blockOptional(Duration.ofMinutes(1))
            .orElse(null);
    }

    private Mono<Result> clearReservation(SmsCodeRecord record) {
        var spec = record.getSpec();
        var annotations = record.getMetadata().getAnnotations();
        var hasCode = StringUtils.hasText(spec.getCode());
        var hasClaim = annotations != null
            && StringUtils.hasText(annotations.get("sms.halo.run/claim"));
        // A reservation that has already been cleared causes no write, so later reconciles of it
        // do nothing.
        if (!hasCode && !hasClaim) {
            return Mono.empty();
        }
        spec.setCode(null);
        // Setting duration to 0 makes the record count as expired on any later reconcile, which
        // then stops at the check above.
        spec.setDuration(0);
        // Copies the annotations into a new mutable map before removing the claim and code-purpose
        // keys, then sets that map back on the metadata.
        var annotationsMap = new HashMap<>(MetadataUtil.nullSafeAnnotations(record));
        annotationsMap.remove("sms.halo.run/claim");
        annotationsMap.remove("sms.halo.run/code-purpose");
        record.getMetadata().setAnnotations(annotationsMap);
        return client.update(record)
            .doOnNext(cleared -> log.info("Cleared expired SMS code reservation: {}",
                record.getMetadata().getName()))
            .then(Mono.empty());
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Registers this reconciler for SmsCodeRecord extensions.
        return builder
            .extension(new SmsCodeRecord())
            .build();
    }
}
