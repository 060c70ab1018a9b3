// Stand-in for the host's message source: the problem-detail and message texts of the host code,
// from config/i18n/messages*.properties (UTF-8) on the class path.
package run.halo.app.infra;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

@Configuration(proxyBeanMethods = false)
public class MessageSourceConfiguration {

    @Bean
    public MessageSource messageSource() {
        // Unlike a ResourceBundleMessageSource, it stays quiet where no part ships the files.
        var messageSource = new ReloadableResourceBundleMessageSource();
        messageSource.setBasename("classpath:config/i18n/messages");
        messageSource.setDefaultEncoding("UTF-8");
        messageSource.setFallbackToSystemLocale(false);
        return messageSource;
    }
}
