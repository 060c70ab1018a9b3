// Stand-in for the host's web filter that runs after the security filter chain.
package run.halo.app.security;

import org.springframework.web.server.WebFilter;

public interface AfterSecurityWebFilter extends WebFilter {
}
