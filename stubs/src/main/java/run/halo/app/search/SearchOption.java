// Stand-in for the host's search query.
package run.halo.app.search;

import java.util.List;
import lombok.Data;

@Data
public class SearchOption {

    private String keyword;

    private int limit = 10;

    private Boolean filterPublished;

    private Boolean filterRecycled;

    /**
     * Only documents of these types; all when null.
     */
    private List<String> includeTypes;

    /**
     * Only documents holding every one of these categories; all when null.
     */
    private List<String> includeCategoryNames;
}
