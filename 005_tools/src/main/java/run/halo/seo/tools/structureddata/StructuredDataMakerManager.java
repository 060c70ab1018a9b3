package run.halo.seo.tools.structureddata;

import org.thymeleaf.context.ITemplateContext;

/**
 * Manager for all {@link StructuredDataMaker}.
 */
public interface StructuredDataMakerManager {

    /**
     * Adds a maker to those that findSupportingMaker can choose from.
     */
    void register(StructuredDataMaker maker);

    /**
     * Finds the maker that supports the given context.
     *
     * @param context the thymeleaf context
     * @return the supporting maker
     */
    StructuredDataMaker findSupportingMaker(ITemplateContext context);
}
