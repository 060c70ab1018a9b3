// Stand-in for the host's mini-program authentication: a JWT sign-in made through a mini program
// of a provider (the JWT carries the provider's "openid").
package run.halo.app.security.authentication.mp;

import java.util.Collection;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public class MiniProgramAuthentication extends JwtAuthenticationToken {

    private final MiniProgramProvider provider;

    public MiniProgramAuthentication(Jwt jwt, Collection<? extends GrantedAuthority> authorities,
        String name, MiniProgramProvider provider) {
        super(jwt, authorities, name);
        this.provider = provider;
    }

    public MiniProgramProvider getProvider() {
        return provider;
    }
}
