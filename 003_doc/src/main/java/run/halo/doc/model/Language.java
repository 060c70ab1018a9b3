package run.halo.doc.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A language root of a version: its title, slug and permalink.
 */
@Data
@Accessors(chain = true)
public class Language {

    private String label;

    private String language;

    private String link;
}
