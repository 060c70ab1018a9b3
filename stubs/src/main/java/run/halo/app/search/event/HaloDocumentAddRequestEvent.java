// Stand-in for the host's request to add or replace documents in the search index.
package run.halo.app.search.event;

import java.util.List;
import lombok.Getter;
import org.springframework.context.ApplicationEvent;
import run.halo.app.search.HaloDocument;

@Getter
public class HaloDocumentAddRequestEvent extends ApplicationEvent {

    private final List<HaloDocument> documents;

    public HaloDocumentAddRequestEvent(Object source, List<HaloDocument> documents) {
        super(source);
        this.documents = documents;
    }
}
