// Stand-in for the host's page of listed items.
package run.halo.app.extension;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.List;
import java.util.stream.Stream;
import lombok.Data;

@Data
public class ListResult<T> {

    private final int page;

    private final int size;

    private final long total;

    private final List<T> items;

    public int getTotalPages() {
        return size == 0 ? 1 : (int) ((total + size - 1) / size);
    }

    public boolean hasNext() {
        return size > 0 && (long) page * size < total;
    }

    public boolean hasPrevious() {
        return page > 1;
    }

    public boolean isFirst() {
        return page <= 1;
    }

    public boolean isLast() {
        return !hasNext();
    }

    @JsonIgnore
    public Stream<T> get() {
        return items.stream();
    }
}
