/*
 * Keeps each project's status count of doc nodes in its preferred version current, in response to
 * doc tree and preferred version events. Both listeners run asynchronously and only add a project
 * name to a shared pending set. A single daemon thread flushes that set one second after the first
 * addition, so a burst of changes becomes one recount per project. Each recount fetches the
 * project, counts doc nodes of its preferred version and writes the status, and is retried on
 * optimistic locking conflicts.
 */
package run.halo.doc.event;

import static org.apache.commons.lang3.StringUtils.isBlank;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.event.EventListener;
import org.springframework.core.retry.RetryException;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.backoff.FixedBackOff;

import run.halo.app.extension.ExtensionClient;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.service.DocTreeLister;

/**
 * Updates {@link Project.Status#totalDocs} values for the preferred project version.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ProjectTotalDocsUpdater implements DisposableBean {

    // Delay before recounting, so that rapid bursts of changes are coalesced.
    static final Duration RECOUNT_DELAY = Duration.ofSeconds(1);

    private final DocTreeLister docTreeLister;

    private final ExtensionClient client;

    /**
     * Waits 100 ms between attempts and allows up to 5 retries; only
     * OptimisticLockingFailureException triggers another attempt.
     */
    private final RetryTemplate retryTemplate = new RetryTemplate(
        RetryPolicy.builder()
            .backOff(new FixedBackOff(100, 5))
            .predicate(OptimisticLockingFailureException.class::isInstance)
            .build());

    /**
     * Guarded by synchronizing on the set itself; being a set, repeated events for one project
     * collapse into a single recount.
     */
    private final Set<String> pendingProjects = new HashSet<>();

    /**
     * True while a flush is scheduled or running, so at most one flush is queued on the executor
     * at a time.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean(false);

    /**
     * One thread runs flushes one after another, so two recounts never race each other; being a
     * daemon, it does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor =
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            var thread = new Thread(runnable, "docsme-total-docs-updater");
            thread.setDaemon(true);
            return thread;
        });

    @Async
    @EventListener(DocTreeNodeChangedEvent.class)
    public void onDocTreeNodeChanged(@NonNull DocTreeNodeChangedEvent event) {
        updateTotalDocs(event);
    }

    @Async
    @EventListener(PreferVersionChangedEvent.class)
    public void onPreferVersionChanged(@NonNull PreferVersionChangedEvent event) {
        enqueueRecount(event.getProjectName());
    }

    @Override
    public void destroy() {
        // Cancels any scheduled flush, so names still pending at shutdown are never recounted.
        executor.shutdownNow();
    }

    /**
     * Fetches the project afresh on every call, so a retry after a version conflict works on the
     * latest copy rather than the stale one.
     */
    private void recountTotalDocs(String projectName) {
        client.fetch(Project.class, projectName)
            .ifPresent(project -> {
                var preferredVersionRef = project.getSpec().getPreferredVersionRef();
                // With no preferred version, the stored total is left unchanged rather than reset.
                if (preferredVersionRef == null || isBlank(preferredVersionRef.getName())) {
                    return;
                }
                var preferredVersionName = preferredVersionRef.getName();
                // Blocks this flush thread until the count completes; an empty result is treated
                // as zero documents.
                var docCount = docTreeLister.listByVersion(preferredVersionName)
                    .filter(DocTree::isDoc)
                    .count()
                    .blockOptional()
                    .orElse(0L);
                Project.Status projectStatus = project.getStatus();
                projectStatus.setTotalDocs(docCount.intValue());
                // Can fail with an optimistic locking conflict if the project changed since the
                // fetch, which the retry template absorbs.
                client.update(project);
            });
    }

    public void updateTotalDocs(DocTreeNodeChangedEvent event) {
        // Recount the project owning the changed node's version.
        var docTree = event.getDocTree();
        var versionName = docTree.getSpec().getProjectVersionName();
        // If the version no longer exists, no project is enqueued and the change is ignored.
        client.fetch(ProjectVersion.class, versionName)
            .ifPresent(version -> {
                String projectName = version.getSpec().getProjectName();
                enqueueRecount(projectName);
            });
    }

    /**
     * Blank names are dropped; otherwise the name joins the pending set and a flush is scheduled
     * if none is.
     */
    void enqueueRecount(String projectName) {
        if (isBlank(projectName)) {
            return;
        }
        synchronized (pendingProjects) {
            pendingProjects.add(projectName);
        }
        scheduleIfNeeded();
    }

    void scheduleIfNeeded() {
        // Example: three events arriving within one second set the flag once, so only one flush
        // runs for all three.
        if (scheduled.compareAndSet(false, true)) {
            executor.schedule(this::flushPendingProjects,
                RECOUNT_DELAY.toMillis(),
                TimeUnit.MILLISECONDS);
        }
    }

    void flushPendingProjects() {
        try {
            // Works on a drained snapshot, so names added while this loop runs wait for the next
            // flush.
            for (var projectName : drainPendingProjects()) {
                try {
                    retryTemplate.execute(() -> {
                        recountTotalDocs(projectName);
                        return null;
                    });
                } catch (RetryException e) {
                    // Once retries run out for this project, it is skipped and the remaining
                    // drained projects are still recounted.
                    log.warn("Failed to recount total docs for project {}", projectName, e);
                }
            }
        } finally {
            // The flag is cleared before checking the set: checked first, an enqueue landing
            // between check and clear would see the flag still set, skip scheduling and leave its
            // name stranded.
            scheduled.set(false);
            if (hasPendingProjects()) {
                scheduleIfNeeded();
            }
        }
    }

    private Set<String> drainPendingProjects() {
        synchronized (pendingProjects) {
            var projects = new HashSet<>(pendingProjects);
            pendingProjects.clear();
            return projects;
        }
    }

    private boolean hasPendingProjects() {
        synchronized (pendingProjects) {
            return !pendingProjects.isEmpty();
        }
    }
}
