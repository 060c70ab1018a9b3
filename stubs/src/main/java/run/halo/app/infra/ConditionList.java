// Stand-in for the host's list of status conditions: newest first, the oldest evicted past a
// fixed size.
package run.halo.app.infra;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedList;

public class ConditionList extends AbstractCollection<Condition> {

    private static final int EVICT_THRESHOLD = 20;

    private final LinkedList<Condition> conditions = new LinkedList<>();

    @Override
    public boolean add(Condition condition) {
        return conditions.add(condition);
    }

    /**
     * Puts the condition first and drops the oldest ones beyond the threshold.
     */
    public boolean addAndEvictFIFO(Condition condition) {
        conditions.addFirst(condition);
        while (conditions.size() > EVICT_THRESHOLD) {
            conditions.removeLast();
        }
        return true;
    }

    @Override
    public Iterator<Condition> iterator() {
        return conditions.iterator();
    }

    @Override
    public int size() {
        return conditions.size();
    }
}
