/*
 * Reconciles Project extensions. A deleted project loses its finalizer and all of its
 * ProjectVersions are deleted. A live project gets the finalizer and a permalink from its slug,
 * and every version of the project gets the preferred version, preferred language and slug as
 * annotations, which DocTreeReconciler reads to build routes. A label on the project holds the
 * last preferred version seen; comparing it with the spec detects a change, which publishes
 * PreferVersionChangedEvent. The label is rewritten before the project's single update.
 */
package run.halo.doc.reconciler;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.retry.RetryException;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;
import org.springframework.util.backoff.FixedBackOff;

import reactor.core.Exceptions;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.doc.event.PreferVersionChangedEvent;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.service.ProjectVersionLister;
import run.halo.doc.utils.DocTreeUtils;

@Component
@RequiredArgsConstructor
public class ProjectReconciler implements Reconciler<Reconciler.Request> {

    /**
     * Holds a deleted Project until its ProjectVersions have been deleted.
     */
    static final String FINALIZER = "doc.halo.run/project-protection";

    private final ExtensionClient client;

    private final ProjectVersionLister projectVersionLister;

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Retries only optimistic-lock conflicts, with a fixed 100 ms wait and at most 5 retries.
     */
    private final RetryTemplate retryTemplate = new RetryTemplate(
        RetryPolicy.builder()
            .backOff(new FixedBackOff(100, 5))
            .predicate(OptimisticLockingFailureException.class::isInstance)
            .build());

    @Override
    public Result reconcile(Request request) {
        client.fetch(Project.class, request.name())
            .ifPresent(project -> {
                if (ExtensionUtil.isDeleted(project)) {
                    // Cleanup runs only when this pass removes the finalizer, so repeated passes
                    // over a deleted project do not delete the versions again.
                    if (ExtensionUtil.removeFinalizers(project.getMetadata(), Set.of(FINALIZER))) {
                        deleteRelatedExtensions(project);
                        client.update(project);
                    }
                    return;
                }
                // add finalizer
                ExtensionUtil.addFinalizers(project.getMetadata(), Set.of(FINALIZER));

                // generate permalink
                project.getStatus().setPermalink(generatePermalink(project));

                try {
                    // Versions are refreshed before the project is saved. A RetryException from
                    // exhausted conflict retries is rethrown unchecked and aborts the pass before
                    // the project update.
                    refreshProjectVersion(project);
                } catch (RetryException e) {
                    throw Exceptions.propagate(e);
                }
                // The check must run before the label is rewritten, because the label holds the
                // old value. For example, label "v1" with spec ref "v2" publishes the event and
                // sets the label to "v2", so the next pass sees no change. A null ref removes the
                // label, and a missing label reads as null, so that case also settles.
                if (preferredVersionChanged(project)) {
                    eventPublisher.publishEvent(new PreferVersionChangedEvent(this, project.getMetadata().getName()));
                    var preferredVersionName = getPreferredVersionName(project);
                    if (preferredVersionName == null) {
                        MetadataUtil.nullSafeLabels(project).remove("doc.halo.run/preferred-version");
                    } else {
                        MetadataUtil.nullSafeLabels(project)
                            .put("doc.halo.run/preferred-version", preferredVersionName);
                    }
                }
                client.update(project);
            });
        return Result.doNotRetry();
    }

    /**
     * Each version is written on every pass, even when its values are unchanged. The
     * marked-as-preferred label is "true" only on the version whose name equals the preferred
     * version name.
     */
    void refreshProjectVersion(Project project) throws RetryException {
        var versions = listVersionByProject(project.getMetadata().getName());
        var preferredVersionName = getPreferredVersionName(project);
        for (ProjectVersion version : versions) {
            // update annotations and labels
            MetadataUtil.nullSafeAnnotations(version).put("doc.halo.run/preferred-version",
                preferredVersionName);
            MetadataUtil.nullSafeAnnotations(version).put("doc.halo.run/preferred-language",
                project.getSpec().getPreferredLanguage());
            MetadataUtil.nullSafeAnnotations(version).put("doc.halo.run/project-slug",
                project.getSpec().getSlug());
            MetadataUtil.nullSafeLabels(version).put("doc.halo.run/marked-as-preferred",
                String.valueOf(version.getMetadata().getName().equals(preferredVersionName)));
            // update version
            updateVersionWithRetry(version);
        }
    }

    boolean preferredVersionChanged(Project project) {
        var oldPreferredVersion = MetadataUtil.nullSafeLabels(project)
            .get("doc.halo.run/preferred-version");
        var newPreferredVersion = getPreferredVersionName(project);
        return !Objects.equals(oldPreferredVersion, newPreferredVersion);
    }

    /**
     * For example, slug "guide" gives the encoded form of "/docs/guide".
     */
    String generatePermalink(Project project) {
        return DocTreeUtils.encodePermalink("/docs/" + project.getSpec().getSlug());
    }

    private List<ProjectVersion> listVersionByProject(String projectName) {
        return projectVersionLister.listByProjectName(projectName)
            .collectList()
            .blockOptional()
            .orElse(List.of());
    }

    /**
     * Tries a plain update first. On a conflict, each retry copies only the latest stored version
     * number onto the locally modified object, so its annotations and labels replace the stored
     * ones instead of merging with them. If the version was deleted in the meantime, nothing is
     * written.
     */
    private void updateVersionWithRetry(ProjectVersion version) throws RetryException {
        try {
            client.update(version);
        } catch (OptimisticLockingFailureException e) {
            retryTemplate.execute(() -> {
                client.fetch(ProjectVersion.class, version.getMetadata().getName())
                    .ifPresent(latestVersion -> {
                        version.getMetadata().setVersion(latestVersion.getMetadata().getVersion());
                        client.update(version);
                    });
                return null;
            });
        }
    }

    /**
     * Returns null when the project names no preferred version.
     */
    String getPreferredVersionName(Project project) {
        var versionRef = project.getSpec().getPreferredVersionRef();
        return versionRef == null ? null : versionRef.getName();
    }

    void deleteRelatedExtensions(Project project) {
        // Finds every ProjectVersion whose spec names this project and deletes each one.
        client.list(ProjectVersion.class,
                projectVersion -> project.getMetadata().getName()
                    .equals(projectVersion.getSpec().getProjectName()),
                null)
            .forEach(client::delete);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new Project()).build();
    }
}
