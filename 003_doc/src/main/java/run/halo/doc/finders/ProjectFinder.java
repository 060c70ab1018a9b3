/*
 * Read contract for projects: a stream of all projects and a paged list with totals.
 */
package run.halo.doc.finders;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.doc.extensions.Project;

public interface ProjectFinder {

    Flux<Project> listAll();

    Mono<ListResult<Project>> list(Integer page, Integer pageSize);
}
