// Stand-in for the host's extra web filter, chained into the security filter chain.
package run.halo.app.security;

import org.springframework.core.Ordered;
import org.springframework.web.server.WebFilter;

public interface AdditionalWebFilter extends WebFilter, Ordered {

    @Override
    default int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }
}
