// Stand-in for the host's annotation that names an extension type.
package run.halo.app.extension;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GVK {

    String group();

    String version();

    String kind();

    String plural();

    String singular();
}
