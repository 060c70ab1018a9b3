/*
 * Decides whether a user may act on a project at a required level. The synchronous checkPermission
 * tries ownership, then the super role, then each member entry by user name or role. hasPermission
 * feeds it the current principal's name and roles, the Void overload turns false into
 * PermissionDeniedException, and the name overload first loads the project through the extension
 * client.
 */
package run.halo.doc.service;

import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.extensions.Project;
import run.halo.doc.infra.PermissionDeniedException;
import run.halo.doc.utils.AuthorityUtils;
import run.halo.doc.utils.PrincipalUtils;

@Component
@RequiredArgsConstructor
public class ProjectPermissionServiceImpl implements ProjectPermissionService {

    private final ReactiveExtensionClient client;

    @Override
    public boolean checkPermission(Project project,
                                   Project.PermissionLevel requiredPermission,
                                   String username,
                                   Set<String> userRoles) {
        // The owner passes for any required level. A project without an owner has none.
        if (Objects.equals(project.getSpec().getOwner(), username)) {
            return true;
        }

        // Super-role holders pass regardless of membership or level.
        if (AuthorityUtils.containsSuperRole(userRoles)) {
            return true;
        }

        if (project.getSpec().getMembers() != null) {
            // A failed match does not stop the loop, because a later entry may still grant enough.
            // For example, with WRITE required, a user entry of READ fails, but a matching role
            // entry of WRITE then passes.
            for (Project.ProjectMember member : project.getSpec().getMembers()) {
                if (member.getKind() == Project.MemberType.USER
                    && member.getName().equals(username)) {
                    if (hasEnoughPermission(member.getPermission(), requiredPermission)) {
                        return true;
                    }
                }

                if (member.getKind() == Project.MemberType.ROLE
                    && userHasRole(member.getName(), userRoles)) {
                    if (hasEnoughPermission(member.getPermission(), requiredPermission)) {
                        return true;
                    }
                }
            }
        }

        // Reached when members is null or no entry grants enough.
        return false;
    }

    @Override
    public Mono<Boolean> hasPermission(Project project, Project.PermissionLevel requiredPermission) {
        // The authentication's name and its converted roles are the inputs to the synchronous
        // check.
        return PrincipalUtils.getAuthenticated()
            .map(auth -> checkPermission(project, requiredPermission,
                auth.getName(), PrincipalUtils.convertToRoles(auth)))
            .defaultIfEmpty(false);
    }

    @Override
    public Mono<Void> checkPermission(Project project, Project.PermissionLevel requiredPermission) {
        // hasPermission answers false without an authenticated principal, so that is denied too.
        return hasPermission(project, requiredPermission)
            .flatMap(hasPermission -> {
                if (hasPermission) {
                    return Mono.empty();
                }
                // The level name is lowercased into the message, so WRITE gives "permission to
                // write for this project".
                return Mono.error(new PermissionDeniedException(
                    "You do not have permission to " + requiredPermission.name().toLowerCase() +
                        " for this project"));
            });
    }

    @Override
    public Mono<Void> checkPermission(String projectName, Project.PermissionLevel requiredPermission) {
        // Resolves the project by name, then applies the principal-based check to it.
        return client.get(Project.class, projectName)
            .flatMap(project -> checkPermission(project, requiredPermission));
    }

    private boolean userHasRole(String roleName, Set<String> userRoles) {
        // Null or empty roles match no ROLE member.
        if (userRoles == null || userRoles.isEmpty()) {
            return false;
        }
        return userRoles.contains(roleName);
    }

    /**
     * Levels rank ADMIN above WRITE above READ, so a required ADMIN is met only by a granted
     * ADMIN.
     */
    private boolean hasEnoughPermission(Project.PermissionLevel grantedPermission,
                                       Project.PermissionLevel requiredPermission) {
        if (grantedPermission == Project.PermissionLevel.ADMIN) {
            return true;
        }

        if (grantedPermission == Project.PermissionLevel.WRITE) {
            // WRITE can do both WRITE and READ operations
            return requiredPermission == Project.PermissionLevel.WRITE ||
                   requiredPermission == Project.PermissionLevel.READ;
        }

        if (grantedPermission == Project.PermissionLevel.READ) {
            // READ can only do READ operations
            return requiredPermission == Project.PermissionLevel.READ;
        }

        // A null granted level, or any other value, grants nothing.
        return false;
    }
}
