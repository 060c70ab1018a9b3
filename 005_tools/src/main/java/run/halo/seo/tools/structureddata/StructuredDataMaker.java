package run.halo.seo.tools.structureddata;

import org.thymeleaf.context.ITemplateContext;

import reactor.core.publisher.Mono;

import run.halo.seo.tools.model.StructuredData;

/**
 * Interface for creating structured data.
 */
public interface StructuredDataMaker {

    /**
     * Returns with the Built StructuredData.
     *
     * @param context the thymeleaf context
     * @return the {@link StructuredData}
     */
    Mono<StructuredData> make(ITemplateContext context);

    /**
     * Judge whether the builder supports context.
     *
     * @param context the thymeleaf context
     * @return supported or unsupported
     */
    boolean supports(ITemplateContext context);

    /**
     * Returns with the build order.
     *
     * @return the order used to sort the makers
     */
    default int getOrder() {
        // Makers that don't override this all return the largest int, so the value alone gives
        // them no order among themselves.
        return Integer.MAX_VALUE;
    }
}
