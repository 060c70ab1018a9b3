/*
 * Holds the makers registered into it and picks one maker for each template context.
 */
package run.halo.seo.tools.structureddata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;
import org.thymeleaf.context.ITemplateContext;

@Component
public class DefaultStructuredDataMakerManager implements StructuredDataMakerManager {

    private final List<StructuredDataMaker> makers = new ArrayList<>();

    @Override
    public void register(StructuredDataMaker maker) {
        this.makers.add(maker);
    }

    @Override
    public StructuredDataMaker findSupportingMaker(ITemplateContext templateContext) {
        // Among the makers whose supports returns true, the lowest getOrder wins. Stream.min keeps
        // the earlier maker on ties, so registration order breaks ties, and no match returns null.
        return makers.stream()
            .filter(maker -> maker.supports(templateContext))
            .min(Comparator.comparingInt(StructuredDataMaker::getOrder))
            .orElse(null);
    }
}
