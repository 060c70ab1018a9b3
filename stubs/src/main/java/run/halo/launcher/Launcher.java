// The launcher: starts the host's part of the program (root context, stand-in beans, plugins).
package run.halo.launcher;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@SpringBootApplication(scanBasePackages = {"run.halo.launcher", "run.halo.app",
    "run.halo.aifoundation", "run.halo.mcpserver", "run.halo.appstore"})
@EnableConfigurationProperties(LauncherProperties.class)
public class Launcher {

    public static void main(String[] args) {
        SpringApplication.run(Launcher.class, args);
    }
}
