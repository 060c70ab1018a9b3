package run.halo.seo.tools.seostructures;

import java.util.List;

/**
 * The SEO checker is used to do health check tasks.
 */

public interface SeoRuleChecker {

    /**
     * Check all items for current exposed post.
     *
     * @param checkContext checker context
     * @return positive or not
     */
    List<CheckedTask> check(CheckContext checkContext);
}
