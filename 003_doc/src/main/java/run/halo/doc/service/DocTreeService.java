package run.halo.doc.service;

import reactor.core.publisher.Mono;

import run.halo.doc.extensions.DocTree;
import run.halo.doc.model.DocTreeDetail;

/**
 * Resolves doc tree details and the first page of a summary tree.
 */
public interface DocTreeService {

    /**
     * onlyPublished is passed through to decide whether an unpublished tree or version counts as
     * missing.
     */
    Mono<DocTreeDetail> getByName(String name, boolean onlyPublished);

    /**
     * @param path request path under /docs/{projectSlug}
     * @return first doc name
     */
    Mono<String> findFirstPage(String path);

    /**
     * Get first doc tree of the summary tree.
     *
     * @param versionName version name
     * @param langSlug language slug
     * @return first doc tree
     */
    Mono<DocTree> getFirstDocTree(String versionName, String langSlug);
}
