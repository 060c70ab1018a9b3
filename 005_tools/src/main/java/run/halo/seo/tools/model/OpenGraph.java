/*
 * Builds Open Graph meta attributes as a map from property name to a single-value list. Blank
 * title, description and image are left out, og:type defaults to website, and extra attributes are
 * merged last.
 */
package run.halo.seo.tools.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Data
@Accessors(chain = true)
public class OpenGraph {
    private String title;
    private String description;
    private String image;
    private AdditionalAttributes additionalMetaAttributes;

    public Map<String, List<String>> toMetaAttributes() {
        var map = new HashMap<String, List<String>>();
        if (StringUtils.isNotBlank(title)) {
            map.put("og:title", List.of(title));
        }
        if (StringUtils.isNotBlank(description)) {
            map.put("og:description", List.of(description));
        }
        if (StringUtils.isNotBlank(image)) {
            map.put("og:image", List.of(image));
        }
        map.put("og:type", List.of("website"));

        if (additionalMetaAttributes != null) {
            // putAll runs last, so an extra attribute with the same key, such as og:type, replaces
            // the value set above.
            map.putAll(additionalMetaAttributes);
        }

        return map;
    }

    public static class AdditionalAttributes extends HashMap<String, List<String>> {
        public void put(String key, String value) {
            if (StringUtils.isBlank(value)) {
                return;
            }
            // The List argument selects HashMap's own put rather than this overload, so the value
            // is stored without recursing.
            this.put(key, List.of(value));
        }
    }
}
