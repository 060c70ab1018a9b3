// Stand-in for the host's theme head hook: each bean adds to the <head> of a rendered page.
package run.halo.app.theme.dialect;

import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import reactor.core.publisher.Mono;

public interface TemplateHeadProcessor {

    Mono<Void> process(ITemplateContext context, IModel model,
        IElementModelStructureHandler structureHandler);
}
