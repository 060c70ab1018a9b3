/*
 * Extends a check's descriptor with its outcome, a positive flag and text fragments; equality also
 * compares the inherited descriptor fields.
 */
package run.halo.seo.tools.seostructures;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Setter
@Getter
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class CheckedTask extends TaskDescriptor{
    private boolean positive; // 是否准确

    private List<String> fragments;
}
