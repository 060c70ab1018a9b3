// The host's post events: when a post becomes published (its published label turns "true"), the
// host publishes PostPublishedEvent, which the launcher hands on into the started plugins.
package run.halo.launcher;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import reactor.core.scheduler.Schedulers;
import run.halo.app.core.extension.content.Post;
import run.halo.app.event.post.PostPublishedEvent;
import run.halo.app.extension.InMemoryExtensionClient;

@Component
class PostEvents {

    PostEvents(InMemoryExtensionClient client, ApplicationEventPublisher publisher) {
        client.watch(change -> {
            if (!change.removed() && change.after() instanceof Post post && post.isPublished()
                && !(change.before() instanceof Post before && before.isPublished())) {
                // Sent off the writer's thread, as the plugins' listeners may block.
                Schedulers.boundedElastic().schedule(() -> publisher.publishEvent(
                    new PostPublishedEvent(this, change.name())));
            }
        });
    }
}
