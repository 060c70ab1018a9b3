/*
 * Immutable, builder-made key for a doc tree entry by name, type and version, with an optional doc
 * name.
 */
package run.halo.doc.model;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
@Builder
public class DocTreeIdentity {

    private String name;

    private String type;

    private String versionName;

    private boolean markedAsLanguage;

    @Nullable
    private String docName;

}
