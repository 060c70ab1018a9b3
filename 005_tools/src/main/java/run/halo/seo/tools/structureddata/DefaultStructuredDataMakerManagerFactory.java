/*
 * Creates a fresh manager on every call, filled with every StructuredDataMaker bean in the Spring
 * context.
 */
package run.halo.seo.tools.structureddata;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DefaultStructuredDataMakerManagerFactory implements StructuredDataMakerManagerFactory {

    private final ApplicationContext applicationContext;

    @Override
    public StructuredDataMakerManager createManager() {
        // Makers are registered in the iteration order of the bean map, and that order decides
        // ties in findSupportingMaker.
        DefaultStructuredDataMakerManager manager = new DefaultStructuredDataMakerManager();

        // 获取所有 StructuredDataMaker 实例并注册  
        applicationContext.getBeansOfType(StructuredDataMaker.class).values()
            .forEach(manager::register);

        return manager;
    }
}
