// The host's theme templates: the active theme's templates folder, searched before the
// templates/ folder that each part ships.
package run.halo.launcher;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.FileTemplateResolver;
import org.thymeleaf.templateresolver.ITemplateResolver;

@Configuration(proxyBeanMethods = false)
public class ThemeConfiguration {

    @Bean
    ITemplateResolver themeTemplateResolver(LauncherProperties properties) {
        var resolver = new FileTemplateResolver();
        resolver.setPrefix(Seeder.themeDir(properties).resolve("templates") + "/");
        resolver.setSuffix(".html");
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding("UTF-8");
        resolver.setCheckExistence(true);
        resolver.setCacheable(false);
        resolver.setOrder(0);
        return resolver;
    }
}
