// Stand-in for the host's extension base class: apiVersion and kind come from @GVK.
package run.halo.app.extension;

import lombok.Data;

@Data
public abstract class AbstractExtension implements Extension {

    private String apiVersion;

    private String kind;

    private MetadataOperator metadata;

    protected AbstractExtension() {
        var gvk = getClass().getAnnotation(GVK.class);
        if (gvk != null) {
            this.apiVersion = new GroupVersion(gvk.group(), gvk.version()).toString();
            this.kind = gvk.kind();
        }
    }
}
