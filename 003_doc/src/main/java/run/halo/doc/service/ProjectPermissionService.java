package run.halo.doc.service;

import java.util.Set;

import reactor.core.publisher.Mono;

import run.halo.doc.extensions.Project;

/**
 * The boolean overload is synchronous and takes the username and roles from the caller. The Mono
 * overloads resolve the current authenticated user themselves, and the String overload first loads
 * the project by name.
 */
public interface ProjectPermissionService {

    /**
     * Checks if the current user has the required permission for a project.
     *
     * @param project           the project to check permissions for
     * @param requiredPermission the permission level required for the operation
     * @param username          the username of the current user
     * @param userRoles         the roles of the current user
     * @return true if the user has at least the required permission level, false otherwise
     */
    boolean checkPermission(Project project, Project.PermissionLevel requiredPermission,
        String username, Set<String> userRoles);

    /**
     * Checks if the current user has the required permission for a project.
     *
     * @param project           the project to check permissions for
     * @param requiredPermission the permission level required for the operation
     * @return true if the user has at least the required permission level, false otherwise
     */
    Mono<Boolean> hasPermission(Project project, Project.PermissionLevel requiredPermission);

    /**
     * Checks permission and throws exception if not allowed.
     *
     * @param project           the project to check permissions for
     * @param requiredPermission the permission level required for the operation
     * @return Mono that completes if permission is granted, or errors with PermissionDeniedException
     */
    Mono<Void> checkPermission(Project project, Project.PermissionLevel requiredPermission);

    /**
     * Checks permission by project name and throws exception if not allowed.
     *
     * @param projectName the name of the project
     * @param requiredPermission the permission level required for the operation
     * @return Mono that completes if permission is granted, or errors with PermissionDeniedException
     */
    Mono<Void> checkPermission(String projectName, Project.PermissionLevel requiredPermission);
}
