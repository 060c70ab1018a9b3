// Stand-in for the host's template finder annotation: the bean, named by the value, is offered to
// templates under that name.
package run.halo.app.theme.finders;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface Finder {

    @AliasFor(annotation = Component.class)
    String value() default "";
}
