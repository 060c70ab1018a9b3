// Stand-in for the host's extension metadata.
package run.halo.app.extension;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import lombok.Data;

@Data
public class Metadata implements MetadataOperator {

    private String name;

    private String generateName;

    private Long version;

    private Instant creationTimestamp;

    private Instant deletionTimestamp;

    private Map<String, String> labels;

    private Map<String, String> annotations;

    private Set<String> finalizers;
}
