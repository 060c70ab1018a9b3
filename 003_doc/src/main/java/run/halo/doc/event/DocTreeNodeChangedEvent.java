/*
 * Spring application event carrying the DocTree node that changed; ProjectTotalDocsUpdater listens
 * for it to recount documents.
 */
package run.halo.doc.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.doc.extensions.DocTree;

@Getter
public class DocTreeNodeChangedEvent extends ApplicationEvent {

    private final DocTree docTree;

    public DocTreeNodeChangedEvent(Object source, DocTree docTree) {
        super(source);
        this.docTree = docTree;
    }

    /**
     * Both factories build the same event, so nothing in it tells an update apart from a delete.
     */
    public static DocTreeNodeChangedEvent ofUpdate(Object source, DocTree docTree) {
        return new DocTreeNodeChangedEvent(source, docTree);
    }

    public static DocTreeNodeChangedEvent ofDelete(Object source, DocTree docTree) {
        return new DocTreeNodeChangedEvent(source, docTree);
    }
}
