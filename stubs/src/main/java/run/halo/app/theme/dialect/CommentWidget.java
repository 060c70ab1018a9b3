// Stand-in for the host's comment widget: the model key that turns comments on for a page.
package run.halo.app.theme.dialect;

public final class CommentWidget {

    public static final String ENABLE_COMMENT_ATTRIBUTE = "enableComment";

    private CommentWidget() {
    }
}
