// The host's security: HTTP Basic users from the settings, an anonymous token for everyone else,
// super-role for the generic extension API and console groups, a signed-in user for uc groups.
package run.halo.launcher;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.MapReactiveUserDetailsService;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;

@Configuration(proxyBeanMethods = false)
@EnableWebFluxSecurity
public class SecurityConfiguration {

    static final String SUPER_ROLE = "super-role";

    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http,
        ExtensionApi extensionApi, PluginMounts mounts) {
        ServerWebExchangeMatcher genericApi = exchange -> extensionApi
            .scheme(exchange.getRequest().getPath().pathWithinApplication().value()) != null
            ? ServerWebExchangeMatcher.MatchResult.match()
            : ServerWebExchangeMatcher.MatchResult.notMatch();
        return http
            .csrf(ServerHttpSecurity.CsrfSpec::disable)
            .formLogin(ServerHttpSecurity.FormLoginSpec::disable)
            .httpBasic(basic -> {
            })
            .anonymous(anonymous -> anonymous.principal("anonymousUser")
                .authorities("ROLE_anonymous"))
            .authorizeExchange(exchange -> exchange
                .matchers(genericApi).hasRole(SUPER_ROLE)
                .pathMatchers("/apis/*console*/**").hasRole(SUPER_ROLE)
                .pathMatchers("/apis/*uc*/**").authenticated()
                .anyExchange().permitAll())
            .addFilterAt(mounts.additionalFilters(), SecurityWebFiltersOrder.FORM_LOGIN)
            .build();
    }

    @Bean
    MapReactiveUserDetailsService userDetailsService(LauncherProperties properties) {
        return new MapReactiveUserDetailsService(properties.getUsers().stream()
            .map(user -> User.withUsername(user.getUsername())
                .password("{noop}" + user.getPassword())
                .roles(user.getRoles().toArray(String[]::new))
                .build())
            .toList());
    }
}
