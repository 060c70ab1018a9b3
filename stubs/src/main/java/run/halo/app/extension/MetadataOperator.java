// Stand-in for the host's metadata view of an extension.
package run.halo.app.extension;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

@com.fasterxml.jackson.databind.annotation.JsonDeserialize(as = Metadata.class)
@tools.jackson.databind.annotation.JsonDeserialize(as = Metadata.class)
public interface MetadataOperator {

    String getName();

    void setName(String name);

    String getGenerateName();

    void setGenerateName(String generateName);

    Long getVersion();

    void setVersion(Long version);

    Instant getCreationTimestamp();

    void setCreationTimestamp(Instant creationTimestamp);

    Instant getDeletionTimestamp();

    void setDeletionTimestamp(Instant deletionTimestamp);

    Map<String, String> getLabels();

    void setLabels(Map<String, String> labels);

    Map<String, String> getAnnotations();

    void setAnnotations(Map<String, String> annotations);

    Set<String> getFinalizers();

    void setFinalizers(Set<String> finalizers);
}
