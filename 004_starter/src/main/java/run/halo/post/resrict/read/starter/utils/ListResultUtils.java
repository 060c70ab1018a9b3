package run.halo.post.resrict.read.starter.utils;

import java.util.List;

import run.halo.app.extension.ListResult;

public final class ListResultUtils {

    private ListResultUtils() {
    }

    /**
     * The same page of a list, holding other items.
     */
    public static <T, R> ListResult<R> convertFrom(ListResult<T> listResult, List<R> items) {
        return new ListResult<>(listResult.getPage(), listResult.getSize(), listResult.getTotal(),
            items);
    }
}
