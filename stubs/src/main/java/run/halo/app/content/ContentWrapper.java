// Stand-in for the host's content wrapper: the content of one snapshot of a post or page. The
// stand-in keeps each snapshot's content whole in spec.contentPatch, so a release snapshot's
// content replaces its base's.
package run.halo.app.content;

import lombok.Value;
import run.halo.app.core.extension.content.Snapshot;

@Value
public class ContentWrapper {

    String snapshotName;

    String content;

    public static ContentWrapper patchSnapshot(Snapshot patch, Snapshot base) {
        var spec = patch.getSpec().getContentPatch() == null ? base.getSpec() : patch.getSpec();
        return new ContentWrapper(patch.getMetadata().getName(), spec.getContentPatch());
    }
}
