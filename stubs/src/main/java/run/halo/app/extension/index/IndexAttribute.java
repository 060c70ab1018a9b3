// Stand-in for the host's index attribute: the indexed value of an object.
package run.halo.app.extension.index;

import run.halo.app.extension.Extension;

@FunctionalInterface
public interface IndexAttribute {

    String getValue(Extension extension);
}
