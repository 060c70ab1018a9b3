// Stand-in for the host's extension model: the base type of every stored object.
package run.halo.app.extension;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface Extension {

    String getApiVersion();

    String getKind();

    MetadataOperator getMetadata();

    void setMetadata(MetadataOperator metadata);

    @JsonIgnore
    default GroupVersionKind groupVersionKind() {
        return GroupVersionKind.fromAPIVersionAndKind(getApiVersion(), getKind());
    }
}
