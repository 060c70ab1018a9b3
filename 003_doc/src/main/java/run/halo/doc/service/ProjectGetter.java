/*
 * Resolves a single Project from its slug, as a Mono.
 */
package run.halo.doc.service;

import reactor.core.publisher.Mono;

import run.halo.doc.extensions.Project;

public interface ProjectGetter {

    Mono<Project> getBySlug(String slug);
}
