// Stand-in for the host's mini-program sign-in providers.
package run.halo.app.security.authentication.mp;

public enum MiniProgramProvider {
    WEIXIN
}
