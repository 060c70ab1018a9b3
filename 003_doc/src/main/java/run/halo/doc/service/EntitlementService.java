/*
 * Gates creation by license and role. checkQuota reads the license status and, when unlicensed,
 * counts either all projects or one project's versions. requireSuperAdmin checks the current
 * principal. admit runs a supplied operation on a private single-thread scheduler, so admitted
 * operations execute one at a time, and destroy releases that scheduler at bean shutdown.
 */
package run.halo.doc.service;

import java.net.URI;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.CheckLicense;
import run.halo.doc.extensions.Project;
import run.halo.doc.infra.PermissionDeniedException;
import run.halo.doc.utils.AuthorityUtils;
import run.halo.doc.utils.PrincipalUtils;

@Component
@RequiredArgsConstructor
public class EntitlementService implements DisposableBean {

    private final ReactiveExtensionClient client;

    private final ProjectVersionLister versionLister;

    /**
     * The thread cap of 1 makes operations blocked inside admit queue here rather than run in
     * parallel.
     */
    private final Scheduler admissionScheduler =
        Schedulers.newBoundedElastic(1, Schedulers.DEFAULT_BOUNDED_ELASTIC_QUEUESIZE, "docsme-admission");

    /**
     * Runs the CheckLicense call on the shared bounded-elastic scheduler, not the subscriber's
     * thread.
     */
    public Mono<CheckLicense.Status> licenseStatus() {
        return Mono.fromCallable(CheckLicense::status)
            .subscribeOn(Schedulers.boundedElastic());
    }

    public Mono<Void> requireSuperAdmin() {
        // An absent principal, an unauthenticated one, or one without the super role ends in
        // PermissionDeniedException.
        return PrincipalUtils.getAuthenticated()
            .filter(auth -> auth.isAuthenticated() &&
                AuthorityUtils.containsSuperRole(PrincipalUtils.convertToRoles(auth)))
            .switchIfEmpty(
                Mono.error(new PermissionDeniedException("Only super administrators can create projects")))
            .then();
    }

    public Mono<Long> projectCount() {
        return client.listAll(Project.class, new ListOptions(), Sort.unsorted())
            .count();
    }

    public Mono<Long> versionCount(String projectName) {
        return versionLister.listByProjectName(projectName)
            .count();
    }

    public Mono<Void> checkQuota(String projectName) {
        return licenseStatus().flatMap(status -> {
            if (status == CheckLicense.Status.LICENSED) {
                return Mono.empty();
            }
            // A null projectName counts projects. Any count of 1 or more fails: with one project
            // present, count is 1 and a 409 error follows, while count 0 passes.
            return (projectName == null ? projectCount() : versionCount(projectName))
                .flatMap(count -> count < 1L
                    ? Mono.empty()
                    : Mono.error(quotaExceeded(projectName == null
                    ? "免费版最多创建 1 个项目，激活许可证后可继续创建"
                    : "免费版每个项目最多创建 1 个版本，激活许可证后可继续创建")));
        });
    }

    public <T> Mono<T> admit(Supplier<Mono<T>> operation) {
        return Mono.deferContextual(context ->
            Mono.fromCallable(() -> operation.get().contextWrite(context).block())
                .subscribeOn(admissionScheduler));
    }

    @Override
    public void destroy() {
        admissionScheduler.dispose();
    }

    private ResponseStatusException quotaExceeded(String detail) {
        ResponseStatusException exception = new ResponseStatusException(HttpStatus.CONFLICT, detail);
        exception.getBody().setType(URI.create("urn:docsme:quota-exceeded"));
        return exception;
    }
}
