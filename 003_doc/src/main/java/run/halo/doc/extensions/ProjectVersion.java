/*
 * Defines the ProjectVersion extension kind in group doc.halo.run, version v1alpha1, with a
 * required spec naming its project, slug and owner plus publish state, and an optional status
 * holding readiness and a permalink. The status is kept non-null: the field starts as an empty
 * Status and the setter swaps null for a new one. String constants give label and annotation keys
 * under the doc.halo.run prefix.
 */
package run.halo.doc.extensions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.NonNull;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
@GVK(kind = "ProjectVersion", plural = "projectversions", singular = "projectversion",
    group = "doc.halo.run", version = "v1alpha1")
public class ProjectVersion extends AbstractExtension {

    public static final String COPY_FROM_PRE_VERSION = "doc.halo.run/copy-from-pre-version";

    public static final String PUBLISHED_LABEL = "doc.halo.run/published";

    public static final String PREFERRED_LABEL = "doc.halo.run/marked-as-preferred";

    public static final String PROJECT_SLUG_ANNO = "doc.halo.run/project-slug";

    public static final String PREFERRED_VERSION_ANNO = "doc.halo.run/preferred-version";

    public static final String PREFERRED_LANG_ANNO = "doc.halo.run/preferred-language";

    @Schema(requiredMode = REQUIRED)
    private Spec spec;

    @Schema(requiredMode = NOT_REQUIRED)
    private Status status = new Status();

    /**
     * Reads only spec.publish; publishedAt plays no part in the result.
     */
    public static boolean isPublished(ProjectVersion projectVersion) {
        return projectVersion.getSpec().isPublish();
    }

    @Data
    @Schema(name = "ProjectVersionSpec")
    public static class Spec {
        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String projectName;

        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String slug;

        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String owner;

        /**
         * Defaults to false, so a version is unpublished unless set.
         */
        private boolean publish;

        private Instant publishedAt;

        private String parentVersion;
    }

    /**
     * Never returns null, since both the initializer and setStatus supply an empty Status in place
     * of null.
     */
    public @NonNull Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status == null ? new Status() : status;
    }

    @Data
    @Schema(name = "ProjectVersionStatus")
    public static class Status {
        private boolean readiness;

        private String permalink;
    }
}
