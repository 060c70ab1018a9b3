/*
 * Extension of kind Doc in group doc.halo.run, version v1alpha1, described in the API schema with
 * a required spec. Status can never be null: it starts as an empty Status and the hand-written
 * setter replaces null with a new one, so callers read status fields without null checks.
 * Publication is read from spec.publish alone.
 */
package run.halo.doc.extensions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.NonNull;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * One document: its content lives in snapshots, headSnapshot is the draft and releaseSnapshot the
 * published copy.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
@GVK(kind = "Doc", plural = "docs", singular = "doc",
    group = "doc.halo.run", version = "v1alpha1")
public class Doc extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private Spec spec;

    private Status status = new Status();

    /**
     * Reads only spec.publish. Spec must be set.
     */
    public static boolean isPublished(Doc doc) {
        return doc.getSpec().isPublish();
    }

    /**
     * Replaces the Lombok getter; the field initializer and the setter keep the NonNull promise.
     */
    public @NonNull Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        // A null status, for example from a payload without one, becomes an empty Status.
        this.status = status == null ? new Status() : status;
    }

    @Data
    @Schema(name = "DocSpec")
    public static class Spec {
        /**
         * Required and non-empty in the schema; it names the DocTree node for this document.
         */
        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String docTreeName;

        private String headSnapshot;

        private String releaseSnapshot;

        private String owner;

        private String updatedBy;

        /**
         * A primitive, so it is false unless set.
         */
        private boolean publish;

        private Instant publishedAt;

        private Instant updatedAt;
    }

    @Data
    @Schema(name = "DocStatus")
    public static class Status {
        private boolean inProgress;
    }
}
