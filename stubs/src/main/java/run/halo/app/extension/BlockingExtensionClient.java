// Stand-in for the host's blocking extension client: the reactive client, blocked on.
package run.halo.app.extension;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import org.springframework.data.domain.Sort;

public class BlockingExtensionClient implements ExtensionClient {

    private final ReactiveExtensionClient client;

    public BlockingExtensionClient(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        return client.fetch(type, name).blockOptional();
    }

    @Override
    public <E extends Extension> void create(E extension) {
        client.create(extension).block();
    }

    @Override
    public <E extends Extension> void update(E extension) {
        client.update(extension).block();
    }

    @Override
    public <E extends Extension> void delete(E extension) {
        client.delete(extension).block();
    }

    @Override
    public <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        return client.list(type, predicate, comparator).collectList().block();
    }

    @Override
    public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        return client.listAll(type, options, sort).collectList().block();
    }
}
