// Stand-in for the host's event published when a post is published.
package run.halo.app.event.post;

import org.springframework.context.ApplicationEvent;

public class PostPublishedEvent extends ApplicationEvent {

    private final String postName;

    public PostPublishedEvent(Object source, String postName) {
        super(source);
        this.postName = postName;
    }

    public String getName() {
        return postName;
    }
}
