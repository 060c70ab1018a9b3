// Stand-in for the host's search document: one indexed item of a documents provider.
package run.halo.app.search;

import java.time.Instant;
import java.util.List;
import lombok.Data;

@Data
public class HaloDocument {

    private String id;

    private String metadataName;

    private String type;

    private String title;

    private String description;

    private String content;

    private String permalink;

    private String ownerName;

    private List<String> categories;

    private boolean exposed;

    private boolean recycled;

    private boolean published;

    private Instant creationTimestamp;

    private Instant updateTimestamp;
}
