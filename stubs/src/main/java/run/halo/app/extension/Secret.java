// Stand-in for the host's Secret extension: string data by key.
package run.halo.app.extension;

import java.util.Map;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "", version = "v1alpha1", kind = "Secret", plural = "secrets", singular = "secret")
public class Secret extends AbstractExtension {

    private Map<String, String> stringData;
}
