/*
 * Streams the Snapshot records tied to a given document name.
 */
package run.halo.doc.service;

import reactor.core.publisher.Flux;

import run.halo.app.core.extension.content.Snapshot;

public interface DocSnapshotLister {

    Flux<Snapshot> listByDocName(String docName);
}
