// Stand-in for the host's controller runtime: a de-duplicating queue of names fed by the store's
// changes, worker threads calling the reconciler, requeues after the asked delay and retries with
// back-off after an error.
package run.halo.app.extension.controller;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import lombok.extern.slf4j.Slf4j;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.InMemoryExtensionClient;

@Slf4j
class DefaultController implements Controller {

    private static final Duration MAX_BACKOFF = Duration.ofSeconds(30);

    private final Reconciler<Reconciler.Request> reconciler;

    private final InMemoryExtensionClient client;

    private final GroupVersionKind gvk;

    private final boolean syncAllOnStart;

    private final int workerCount;

    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

    private final Set<String> queued = new HashSet<>();

    private final Set<String> running = new HashSet<>();

    private final Set<String> dirty = new HashSet<>();

    private final Map<String, Integer> failures = new HashMap<>();

    private final List<Thread> workers = new ArrayList<>();

    private ScheduledExecutorService delayer;

    private Runnable unwatch;

    private volatile boolean disposed;

    DefaultController(Reconciler<Reconciler.Request> reconciler, InMemoryExtensionClient client,
        GroupVersionKind gvk, boolean syncAllOnStart, int workerCount) {
        this.reconciler = reconciler;
        this.client = client;
        this.gvk = gvk;
        this.syncAllOnStart = syncAllOnStart;
        this.workerCount = workerCount;
    }

    @Override
    public String getName() {
        return reconciler.getClass().getSimpleName();
    }

    @Override
    public void start() {
        delayer = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name(getName() + "-delay").factory());
        unwatch = client.watch(change -> {
            if (gvk.equals(change.gvk())) {
                add(change.name());
            }
        });
        if (syncAllOnStart) {
            client.names(gvk).forEach(this::add);
        }
        for (int i = 0; i < workerCount; i++) {
            workers.add(Thread.ofPlatform().daemon().name(getName() + "-worker-" + i)
                .start(this::work));
        }
    }

    @Override
    public void dispose() {
        disposed = true;
        if (unwatch != null) {
            unwatch.run();
        }
        if (delayer != null) {
            delayer.shutdownNow();
        }
        workers.forEach(Thread::interrupt);
    }

    private synchronized void add(String name) {
        if (disposed) {
            return;
        }
        if (running.contains(name)) {
            dirty.add(name);
        } else if (queued.add(name)) {
            queue.add(name);
        }
    }

    private void addLater(String name, Duration delay) {
        if (!disposed) {
            delayer.schedule(() -> add(name), delay.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    private void work() {
        while (!disposed) {
            String name;
            try {
                name = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                queued.remove(name);
                running.add(name);
            }
            try {
                var result = reconciler.reconcile(new Reconciler.Request(name));
                synchronized (this) {
                    failures.remove(name);
                }
                if (result != null && result.reEnqueue()) {
                    addLater(name, result.retryAfter() == null ? Duration.ZERO
                        : result.retryAfter());
                }
            } catch (RuntimeException | Error e) {
                if (disposed) {
                    return;
                }
                int attempt;
                synchronized (this) {
                    attempt = failures.merge(name, 1, Integer::sum);
                }
                var backoff = Duration.ofMillis(Math.min(100L << Math.min(attempt - 1, 9),
                    MAX_BACKOFF.toMillis()));
                log.warn("Reconciler {} failed on {}, retrying in {}", getName(), name, backoff, e);
                addLater(name, backoff);
            } finally {
                synchronized (this) {
                    running.remove(name);
                    if (dirty.remove(name)) {
                        add(name);
                    }
                }
            }
        }
    }
}
