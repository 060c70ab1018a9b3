/*
 * Lets the comment system treat doc trees as comment subjects. supports matches a subject ref by
 * group, version and kind; get loads the tree by name; and getSubjectDisplay turns that tree into
 * a title, a processed permalink and a fixed type label.
 */
package run.halo.doc.theme;

import static run.halo.app.extension.GroupVersionKind.fromExtension;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

import reactor.core.publisher.Mono;

import run.halo.app.content.comment.CommentSubject;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Ref;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.doc.extensions.DocTree;

@Component
@AllArgsConstructor
public class DocCommentSubject implements CommentSubject<DocTree> {

    private final ReactiveExtensionClient client;

    private final ExternalLinkProcessor externalLinkProcessor;

    @Override
    public Mono<DocTree> get(String name) {
        return client.fetch(DocTree.class, name);
    }

    @Override
    public Mono<SubjectDisplay> getSubjectDisplay(String name) {
        return get(name).map(tree -> new SubjectDisplay(
            tree.getSpec().getTitle(),
            externalLinkProcessor.processLink(tree.getStatus().getPermalink()),
            "文档")
        );
    }

    @Override
    public boolean supports(Ref ref) {
        // A null ref fails at once with IllegalArgumentException from Spring's Assert.
        Assert.notNull(ref, "Subject ref must not be null.");
        // Only group, version and kind are compared and the ref's name is ignored, so a ref to any
        // DocTree name is accepted.
        var groupVersionKind = new GroupVersionKind(ref.getGroup(), ref.getVersion(), ref.getKind());
        return fromExtension(DocTree.class).equals(groupVersionKind);
    }
}
