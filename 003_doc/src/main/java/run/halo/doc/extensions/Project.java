package run.halo.doc.extensions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.NonNull;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A documentation project: its members and their levels, the preferred version and language, and
 * what a reader without access gets.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
@GVK(kind = "Project", plural = "projects", singular = "project",
    group = "doc.halo.run", version = "v1alpha1")
public class Project extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private Spec spec;

    private Status status = new Status();

    public @NonNull Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status == null ? new Status() : status;
    }

    /**
     * ADMIN includes WRITE, and WRITE includes READ.
     */
    public enum PermissionLevel {
        READ,
        WRITE,
        ADMIN
    }

    public enum MemberType {
        USER,
        ROLE
    }

    /**
     * What a reader without READ permission on a project that requires authorization gets.
     */
    public enum AccessDeniedBehavior {
        NOT_FOUND,
        LOGIN_PROMPT,
        REDIRECT_TO_LOGIN
    }

    @Data
    @Schema(name = "ProjectSpec")
    public static class Spec {
        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String displayName;

        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String slug;

        private String description;

        private String owner;

        private List<ProjectMember> members;

        private VersionRef preferredVersionRef;

        private String preferredLanguage;

        private boolean authorizeRequired;

        private boolean enableComment;

        private AccessDeniedBehavior accessDeniedBehavior;
    }

    @Data
    @Schema(name = "ProjectStatus")
    public static class Status {
        private String permalink;

        private int totalDocs;
    }

    /**
     * A user (matched by name) or a role (matched by role name) granted a level.
     */
    @Data
    public static class ProjectMember {
        private MemberType kind;

        private String name;

        private PermissionLevel permission;
    }

    @Data
    public static class VersionRef {
        private String name;
    }
}
