// Stand-in for the host's name of the anonymous principal.
package run.halo.app.infra;

public final class AnonymousUserConst {

    public static final String PRINCIPAL = "anonymousUser";

    private AnonymousUserConst() {
    }

    public static boolean isAnonymousUser(String principal) {
        return PRINCIPAL.equals(principal);
    }
}
