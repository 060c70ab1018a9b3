// Stand-in for the host's page request: 1-based page number, size 0 means all.
package run.halo.app.extension;

import org.springframework.data.domain.Sort;

public interface PageRequest {

    int getPageNumber();

    int getPageSize();

    Sort getSort();
}
