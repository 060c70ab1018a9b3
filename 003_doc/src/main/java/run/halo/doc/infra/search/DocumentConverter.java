/*
 * Turns a Doc into a search document. Fields held on the Doc itself are set at once. Then the
 * DocTree, the released content, the ProjectVersion and the language are fetched and combined into
 * title, permalink, content and three categories. Both the reconciler and the rebuild provider use
 * this, and haloDocId is the key that lets a later delete request hit the entry an add created.
 * The returned Mono errors when the DocTree is not a doc node. It completes empty when the
 * DocTree, snapshot or version lookup yields no value.
 */
package run.halo.doc.infra.search;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.search.HaloDocument;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.infra.NotFoundException;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.topology.DocTreeTopology;

@Component
@RequiredArgsConstructor
public class DocumentConverter implements Converter<Doc, Mono<HaloDocument>> {

    /**
     * Type of every document built here, and also the prefix of each id.
     */
    public static final String DOCUMENT_TYPE = "doc.halo.run";

    private final ReactiveExtensionClient client;

    private final DocTreeLister docTreeLister;

    @Override
    public @NonNull Mono<HaloDocument> convert(@NonNull Doc doc) {
        var haloDoc = new HaloDocument();
        // Id is the type, a dash and the Doc name; a Doc named "abc" gives "doc.halo.run-abc".
        haloDoc.setId(haloDocId(doc));
        haloDoc.setMetadataName(doc.getMetadata().getName());
        haloDoc.setType(DOCUMENT_TYPE);
        haloDoc.setExposed(isExposed(doc));
        // Always false here, because deleted Docs are handled by delete requests rather than
        // re-indexed as recycled.
        haloDoc.setRecycled(false);
        haloDoc.setOwnerName(doc.getSpec().getOwner());
        // The update time is the publish time, not the time the Doc was last modified.
        haloDoc.setUpdateTimestamp(doc.getSpec().getPublishedAt());
        haloDoc.setCreationTimestamp(doc.getMetadata().getCreationTimestamp());
        haloDoc.setPublished(Doc.isPublished(doc));

        return client.get(DocTree.class, doc.getSpec().getDocTreeName())
            .flatMap(docTree -> {
                var contentMono = getReleasedContent(doc, docTree);
                var versionMono =
                    client.get(ProjectVersion.class, docTree.getSpec().getProjectVersionName());
                // A tree with no ACTIVE entry in the version topology is indexed under the
                // "default" language.
                var languageMono = resolveLanguage(docTree).defaultIfEmpty("default");

                // zip emits only when all three sources emit, so an empty content or version
                // lookup leaves the whole conversion empty.
                return Mono.zip(contentMono, versionMono, languageMono)
                    .map(tuple -> {
                        var content = tuple.getT1();
                        var version = tuple.getT2();
                        var lang = tuple.getT3();
                        setDocumentFields(haloDoc, docTree, version, content, lang);
                        return haloDoc;
                    });
            });
    }

    /**
     * Content is the release snapshot's contentPatch. When there is no release snapshot name or
     * the patch is blank, the tree title is used so the document still has searchable text.
     */
    private Mono<String> getReleasedContent(Doc doc, DocTree docTree) {
        String snapshotName = doc.getSpec().getReleaseSnapshot();
        if (StringUtils.isBlank(snapshotName)) {
            return Mono.just(docTree.getSpec().getTitle());
        }
        return client.get(Snapshot.class, snapshotName)
            .map(snapshot -> Optional.ofNullable(snapshot.getSpec().getContentPatch())
                .filter(StringUtils::isNotBlank)
                .orElse(docTree.getSpec().getTitle()));
    }

    private void setDocumentFields(HaloDocument haloDoc, DocTree docTree, ProjectVersion version,
                                    String content, String lang) {
        // This runs inside map, so the exception reaches the caller as an error signal of the
        // returned Mono.
        if (!DocTree.isDoc(docTree)) {
            throw new NotFoundException("Doc tree is not a doc: " + docTree.getMetadata().getName());
        }

        haloDoc.setTitle(docTree.getSpec().getTitle());
        haloDoc.setPermalink(docTree.getStatus().getPermalink());
        haloDoc.setContent(content);
        // The description carries the same full content as the body.
        haloDoc.setDescription(content);

        var versionName = version.getMetadata().getName();
        var projectName = version.getSpec().getProjectName();

        // For project "p", version "v1" and language "en", this gives project:p, version:v1 and
        // lang:en.
        haloDoc.setCategories(List.of(
            projectCategory(projectName),
            versionCategory(versionName),
            langCategory(lang)
        ));
    }

    /**
     * Analyzes every tree of the tree's version to find this tree's language scope. A default
     * scope gives "default", otherwise the scope's language. The Mono is empty when the tree has
     * no entry or is not ACTIVE.
     */
    private Mono<String> resolveLanguage(DocTree docTree) {
        var versionName = docTree.getSpec().getProjectVersionName();
        return docTreeLister.listByVersion(versionName)
            .collectList()
            .map(trees -> DocTreeTopology.analyze(versionName, trees))
            .flatMap(topology -> Mono.justOrEmpty(
                topology.projection().entry(docTree.getMetadata().getName())))
            .filter(entry -> entry.participation() == DocTreeTopology.Participation.ACTIVE)
            .map(entry -> entry.languageScope().isDefault()
                ? "default" : entry.languageScope().language());
    }

    String projectCategory(String projectName) {
        return "project:" + projectName;
    }

    String versionCategory(String versionName) {
        return "version:" + versionName;
    }

    String langCategory(String lang) {
        return "lang:" + lang;
    }

    /**
     * A Doc is exposed exactly when it is published.
     */
    boolean isExposed(Doc doc) {
        return Doc.isPublished(doc);
    }

    String haloDocId(Doc doc) {
        return DOCUMENT_TYPE + "-" + doc.getMetadata().getName();
    }
}
