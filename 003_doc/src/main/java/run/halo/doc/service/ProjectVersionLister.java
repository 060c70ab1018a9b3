/*
 * Streams ProjectVersion records of a project: either all of them or those matching a version
 * slug.
 */
package run.halo.doc.service;

import reactor.core.publisher.Flux;

import run.halo.doc.extensions.ProjectVersion;

public interface ProjectVersionLister {

    Flux<ProjectVersion> listByProjectName(String projectName);

    Flux<ProjectVersion> getByProjectNameAndVersionSlug(String projectName, String versionSlug);
}
