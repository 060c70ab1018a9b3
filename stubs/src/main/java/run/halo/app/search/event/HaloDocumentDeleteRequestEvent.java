// Stand-in for the host's request to remove documents, by id, from the search index.
package run.halo.app.search.event;

import java.util.List;
import lombok.Getter;
import org.springframework.context.ApplicationEvent;

@Getter
public class HaloDocumentDeleteRequestEvent extends ApplicationEvent {

    private final List<String> docIds;

    public HaloDocumentDeleteRequestEvent(Object source, List<String> docIds) {
        super(source);
        this.docIds = docIds;
    }
}
