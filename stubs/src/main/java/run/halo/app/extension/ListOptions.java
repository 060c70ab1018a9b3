// Stand-in for the host's list options: a label selector and a field selector.
package run.halo.app.extension;

import lombok.Data;
import lombok.experimental.Accessors;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.index.query.Query;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.app.extension.router.selector.LabelSelector;

@Data
@Accessors(chain = true)
public class ListOptions {

    private LabelSelector labelSelector;

    private FieldSelector fieldSelector;

    public static ListOptionsBuilder builder() {
        return new ListOptionsBuilder();
    }

    public static class ListOptionsBuilder {

        private final LabelSelector.LabelSelectorBuilder labels = LabelSelector.builder();

        private Query query;

        public LabelBuilder labelSelector() {
            return new LabelBuilder();
        }

        public ListOptionsBuilder fieldQuery(Query query) {
            this.query = query;
            return this;
        }

        public ListOptionsBuilder andQuery(Query query) {
            this.query = this.query == null ? query : Queries.and(this.query, query);
            return this;
        }

        public ListOptions build() {
            var options = new ListOptions().setLabelSelector(labels.build());
            if (query != null) {
                options.setFieldSelector(FieldSelector.of(query));
            }
            return options;
        }

        public class LabelBuilder {

            public LabelBuilder eq(String key, String value) {
                labels.eq(key, value);
                return this;
            }

            public ListOptionsBuilder end() {
                return ListOptionsBuilder.this;
            }
        }
    }
}
