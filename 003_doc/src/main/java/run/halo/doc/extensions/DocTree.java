/*
 * Extension of kind DocTree in group doc.halo.run, version v1alpha1; the schema requires title,
 * slug, type and projectVersionName in its spec. Its status and the status's condition list are
 * both kept non-null, by field initializers and by accessors that rebuild them when they are null.
 * isPublished treats every node that is not of type DOC as published, and a DOC node as published
 * only when status.published is exactly TRUE.
 */
package run.halo.doc.extensions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.NonNull;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.infra.ConditionList;

/**
 * A node of a version's doc tree: a folder (TREE) or a page (DOC) that points to its Doc.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
@GVK(kind = "DocTree", plural = "doctrees", singular = "doctree",
    group = "doc.halo.run", version = "v1alpha1")
public class DocTree extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private Spec spec;

    private Status status = new Status();

    public static boolean isDoc(DocTree docTree) {
        // A null type compares unequal to DOC, so such a node is treated as a folder.
        return docTree.getSpec().getType() == Type.DOC;
    }

    /**
     * A folder always counts as published; a page only once its Doc is published.
     */
    public static boolean isPublished(DocTree docTree) {
        // published is a Boolean, and Boolean.TRUE.equals treats both null and false as not
        // published. For example, a DOC node whose status has never been filled in returns false,
        // while a TREE node returns true.
        return !isDoc(docTree) || Boolean.TRUE.equals(docTree.getStatus().getPublished());
    }

    public @NonNull Status getStatus() {
        return status;
    }

    /**
     * Null becomes an empty Status, matching the NonNull getter.
     */
    public void setStatus(Status status) {
        this.status = status == null ? new Status() : status;
    }

    public enum Type {
        TREE,
        DOC
    }

    public enum ConditionType {
        /**
         * The only condition type defined here.
         */
        INVALID
    }

    @Data
    @Schema(name = "DocTreeSpec")
    public static class Spec {
        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String title;

        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String slug;

        private String description;

        @Schema(requiredMode = REQUIRED)
        private Type type;

        private String parent;

        /**
         * Defaults to 0 when it is not given.
         */
        private int priority;

        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String projectVersionName;

        private String docName;
    }

    @Data
    @Schema(name = "DocTreeStatus")
    public static class Status {
        private String permalink;

        /**
         * Boxed so that "not yet known" (null) differs from false; isPublished counts null as
         * unpublished.
         */
        private Boolean published;

        private boolean inProgress;

        private long observedVersion;

        private ConditionList conditions = new ConditionList();

        /**
         * The Lombok setter can store null, so the list is rebuilt on read, and callers can always
         * add conditions to it.
         */
        public @NonNull ConditionList getConditions() {
            if (conditions == null) {
                conditions = new ConditionList();
            }
            return conditions;
        }
    }
}
