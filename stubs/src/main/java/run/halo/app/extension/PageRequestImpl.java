// Stand-in for the host's page request implementation.
package run.halo.app.extension;

import org.springframework.data.domain.Sort;

public record PageRequestImpl(int page, int size, Sort sort) implements PageRequest {

    public static PageRequestImpl of(int page, int size, Sort sort) {
        return new PageRequestImpl(Math.max(page, 1), Math.max(size, 0),
            sort == null ? Sort.unsorted() : sort);
    }

    @Override
    public int getPageNumber() {
        return page;
    }

    @Override
    public int getPageSize() {
        return size;
    }

    @Override
    public Sort getSort() {
        return sort;
    }
}
