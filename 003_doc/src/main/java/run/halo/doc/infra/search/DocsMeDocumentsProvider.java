/*
 * Supplies the search documents for a full index rebuild. It reads every Doc without a deletion
 * timestamp page by page through the paginated operator, then converts each one with
 * DocumentConverter.
 */
package run.halo.doc.infra.search;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.search.HaloDocument;
import run.halo.app.search.HaloDocumentsProvider;
import run.halo.doc.extensions.Doc;
import run.halo.doc.infra.ReactiveExtensionPaginatedOperator;

@Slf4j
@Component
@RequiredArgsConstructor
public class DocsMeDocumentsProvider implements HaloDocumentsProvider {

    private final DocumentConverter converter;

    private final ReactiveExtensionPaginatedOperator paginatedOperator;

    @Override
    public Flux<HaloDocument> fetchAll() {
        // Docs that are already being deleted are left out, so the rebuild does not re-add what
        // the reconciler is removing.
        var listOptions = ListOptions.builder()
            .fieldQuery(Queries.isNull("metadata.deletionTimestamp"))
            .build();
        return paginatedOperator.list(Doc.class, listOptions)
            .flatMap(doc -> converter.convert(doc)
                .onErrorResume(e -> {
                    log.warn("Skip doc [{}] while rebuilding search index",
                        doc.getMetadata().getName(), e);
                    return Mono.empty();
                })
            );
    }

    @Override
    public String getType() {
        return DocumentConverter.DOCUMENT_TYPE;
    }
}
