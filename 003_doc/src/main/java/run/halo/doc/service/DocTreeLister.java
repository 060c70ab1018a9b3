/*
 * Streams DocTree records for one version, for all languages of a logical version, or for a list
 * of versions.
 */
package run.halo.doc.service;

import java.util.List;

import reactor.core.publisher.Flux;

import run.halo.doc.extensions.DocTree;

public interface DocTreeLister {

    Flux<DocTree> listByVersion(String versionName);

    Flux<DocTree> listAllLanguagesUnderVersion(String logicVersionName);

    Flux<DocTree> listInVersions(List<String> versionNames);
}
