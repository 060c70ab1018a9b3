package run.halo.doc.service;

import reactor.core.publisher.Mono;

import run.halo.doc.extensions.DocTree;
import run.halo.doc.model.DocTreeDetail;

/**
 * Resolves doc tree details and the first page of a summary tree.
 */
public interface DocTreeService {

    /**
     * withRefNames is passed through to decide whether the detail includes referenced names.
     */
    Mono<DocTreeDetail> getByName(String name, boolean withRefNames);

    /**
     * @param summaryName summary name
     * @return first doc name
     */
    Mono<String> findFirstPage(String summaryName);

    /**
     * Get first doc tree of the summary tree.
     *
     * @param projectName project name
     * @param versionName version name
     * @return first doc tree
     */
    Mono<DocTree> getFirstDocTree(String projectName, String versionName);
}
