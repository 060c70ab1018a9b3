// The launcher's settings (prefix "halo").
package run.halo.launcher;

import java.nio.file.Path;
import java.util.List;
import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("halo")
public class LauncherProperties {

    /**
     * The site's external URL; when blank, http://localhost:{port}.
     */
    private String externalUrl;

    /**
     * Where plugins and the theme keep their files.
     */
    private Path workDir = Path.of(System.getProperty("java.io.tmpdir"), "halo-run");

    /**
     * An extra directory of YAML seed files, applied after the built-in ones.
     */
    private Path seedDir;

    private List<User> users = List.of();

    @Data
    public static class User {

        private String username;

        private String password;

        private List<String> roles = List.of();
    }
}
