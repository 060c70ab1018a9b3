/*
 * Reduces a description that may contain HTML to plain single-line text by stripping tags,
 * decoding entities, then removing quote, angle-bracket and ampersand characters, control
 * characters and runs of whitespace. Blank input, null included, is returned unchanged.
 */
package run.halo.seo.tools.utils;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

public class DescriptionUtils {

    private DescriptionUtils() {
    }

    public static String cleanDescription(String description) {
        if (StringUtils.isBlank(description)) {
            return description;
        }

        description = Parser.unescapeEntities(Jsoup.clean(description, Safelist.none()), false);

        description = description.replaceAll("[<>&\"']", "");

        description = description.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "");

        description = description.replaceAll("\\s+", " ").trim();

        return description;
    }

}
