// Stand-in for the host's search result.
package run.halo.app.search;

import java.util.List;
import lombok.Data;

@Data
public class SearchResult {

    private List<HaloDocument> hits;

    private Long total;

    private int limit;

    private long processingTimeMillis;
}
