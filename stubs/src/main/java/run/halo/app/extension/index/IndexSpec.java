// Stand-in for the host's index declaration: a name, a value function and uniqueness.
package run.halo.app.extension.index;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class IndexSpec {

    private String name;

    private IndexAttribute indexFunc;

    private boolean unique;
}
