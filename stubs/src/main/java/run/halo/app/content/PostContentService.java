// Stand-in for the host's post content service: a post's released content from its snapshots.
package run.halo.app.content;

import org.springframework.stereotype.Component;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.ReactiveExtensionClient;

@Component
public class PostContentService {

    private final ReactiveExtensionClient client;

    public PostContentService(ReactiveExtensionClient client) {
        this.client = client;
    }

    /**
     * Empty when the post has no release.
     */
    public Mono<ContentWrapper> getReleaseContent(String postName) {
        return client.fetch(Post.class, postName)
            .filter(post -> post.getSpec() != null && post.getSpec().getReleaseSnapshot() != null
                && post.getSpec().getBaseSnapshot() != null)
            .flatMap(post -> client.fetch(Snapshot.class, post.getSpec().getBaseSnapshot())
                .flatMap(base -> client.fetch(Snapshot.class, post.getSpec().getReleaseSnapshot())
                    .map(release -> ContentWrapper.patchSnapshot(release, base))));
    }
}
