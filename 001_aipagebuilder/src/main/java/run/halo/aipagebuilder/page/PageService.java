/*
 * Manages theme pages and their revision history through the reactive extension client. It covers
 * listing, creating, importing, cloning, draft saving (manual and AI), property edits, publishing,
 * restoring and deletion. Every content change first creates a new ThemePageRevision and then
 * points the page's draftRevision at it. Publishing copies that revision name into
 * publishedRevision. Writes to an existing page go through mutate, which takes a per-page
 * in-memory lock via coordinate and compares the caller's version with the stored one. Slug
 * changes also take a per-slug lock via writeSlug and query for other pages already using the
 * slug.
 */
package run.halo.aipagebuilder.page;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.aipagebuilder.Json;
import run.halo.aipagebuilder.content.ContentPolicy;
import run.halo.aipagebuilder.model.PageChatSession;
import run.halo.aipagebuilder.model.PageDocument;
import run.halo.aipagebuilder.model.ThemePage;
import run.halo.aipagebuilder.model.ThemePageRevision;
import run.halo.aipagebuilder.model.ThemeRef;
import run.halo.aipagebuilder.theme.ThemeContextService;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.router.selector.FieldSelector;

@Service
public class PageService {
	private final ReactiveExtensionClient client;
	private final ContentPolicy contentPolicy;
	private final PageImportReviewService importReviews;
	private final ThemeContextService themes;

	/**
	 * Slugs whose availability check and write are in progress. A slug present here makes any
	 * other writeSlug call for it fail at once with 409 instead of waiting.
	 */
	private final Set<String> slugWrites = ConcurrentHashMap.newKeySet();
	/**
	 * Page name mapped to the token of the coordinate call currently holding that page. Removal
	 * uses remove(name, token), so one call can never release another call's entry.
	 */
	private final Map<String, Object> pageWrites = new ConcurrentHashMap<>();

	public PageService(ReactiveExtensionClient client, ContentPolicy contentPolicy,
			PageImportReviewService importReviews, ThemeContextService themes) {
		this.client = client;
		this.contentPolicy = contentPolicy;
		this.importReviews = importReviews;
		this.themes = themes;
	}

	/**
	 * Builds a field query that leaves out pages being deleted, optionally matches the keyword in
	 * title or slug, and optionally filters on whether publishedRevision is set. Results are
	 * sorted newest first, with metadata.name ascending as a tie-breaker so paging stays stable
	 * when timestamps are equal. The active theme, or null, is attached to the result.
	 */
	public Mono<PageApi.PageList> list(int page, int size, String keyword, String status, String sort) {
		if (page < 1 || size < 1 || size > 100) {
			return Mono.error(badRequest("page must be positive; size must be between 1 and 100"));
		}
		FieldSelector selector = FieldSelector.of(Queries.isNull("metadata.deletionTimestamp"));
		if (keyword != null && !keyword.isBlank()) {
			selector = selector.andQuery(Queries.or(
					Queries.contains("spec.title", keyword),
					Queries.contains("spec.slug", keyword)));
		}
		if ("published".equals(status)) {
			selector = selector.andQuery(Queries.not(Queries.isNull("spec.publishedRevision")));
		}
		else if ("unpublished".equals(status)) {
			selector = selector.andQuery(Queries.isNull("spec.publishedRevision"));
		}
		else if (status != null && !status.isBlank()) {
			return Mono.error(badRequest("status must be published or unpublished"));
		}
		Sort.Order order;
		// A blank or null sort means most recently updated first. "created" is the only other
		// accepted value.
		if (sort == null || sort.isBlank()) {
			order = Sort.Order.desc("spec.updatedAt");
		}
		else if ("created".equals(sort)) {
			order = Sort.Order.desc("metadata.creationTimestamp");
		}
		else {
			return Mono.error(badRequest("sort must be created"));
		}
		ListOptions options = new ListOptions().setFieldSelector(selector);
		return client.listBy(ThemePage.class, options,
				PageRequestImpl.of(page, size, Sort.by(order, Sort.Order.asc("metadata.name"))))
				.flatMap(result -> withActiveTheme(theme ->
						Mono.just(new PageApi.PageList(result.getItems().stream().map(PageService::summary).toList(),
								result.getTotal(), result.getPage(), result.getSize(), theme))));
	}

	public Mono<PageApi.PageDetail> create(PageApi.CreatePageRequest request, String actor) {
		// A new page starts from an empty code document with no slug resolved yet. A null
		// themeLayout reaches createDocument unchanged, and it turns that into true.
		return createDocument(request.slug(), new PageDocument(1, "code", "", Map.of(), "", ""), request.title(),
				"", request.themeLayout(), false, null, actor);
	}

	/**
	 * The import review must authorize this exact archive before parsing starts. Parsing runs on
	 * boundedElastic so archive reading stays off the event loop. The slug is passed as null, so
	 * an imported page has no route until one is set.
	 */
	public Mono<PageApi.PageDetail> importPage(String reviewId, byte[] archive, String actor, boolean confirmed) {
		return importReviews.authorize(reviewId, archive, actor, confirmed)
				.then(Mono.fromCallable(() -> PageArchive.read(archive))
						.subscribeOn(Schedulers.boundedElastic()))
				.flatMap(imported -> createDocument(null, imported.document(), imported.title(),
						imported.description(), imported.themeLayout(), imported.authorizeRequired(), null, actor));
	}

	public Mono<PageApi.PageDetail> clonePage(String name, PageApi.ClonePageRequest request, String actor) {
		return mutate(name, request.version(), source -> draftDetail(source).flatMap(detail -> {
			PageDocument original = detail.document();
			// The clone keeps only html, css and js. The first constructor argument is 1 when the
			// source has no script and 2 otherwise. The source's description, layout flag,
			// authorization flag and members are carried over, while the title and slug come from
			// the request.
			PageDocument copy = new PageDocument(original.js().isEmpty() ? 1 : 2, "code", null, null,
					original.html(), original.css(), original.js());
			return createDocument(request.slug(), copy, request.title(), source.getSpec().getDescription(),
					source.getSpec().isThemeLayout(), source.getSpec().isAuthorizeRequired(),
					source.getSpec().getMembers(), actor);
		}));
	}

	/**
	 * Validation runs inside defer, so thrown ResponseStatusExceptions become error signals rather
	 * than escaping the call. The revision is created before the page, and both share the random
	 * page name as the revision's pageName. The finalizer is set so that deletion later passes
	 * through cleanup.
	 */
	private Mono<PageApi.PageDetail> createDocument(String slug, PageDocument document, String title,
			String description, Boolean themeLayout, boolean authorizeRequired,
			List<ThemePage.PageMember> members, String actor) {
		return Mono.defer(() -> {
			String normalizedSlug = slug == null || slug.isBlank() ? null : slug;
			validateProperties(title, description);
			contentPolicy.validate(document);
			Supplier<Mono<PageApi.PageDetail>> write = () -> withActiveTheme(theme -> {
				String name = UUID.randomUUID().toString();
				ThemePageRevision revision = newRevision(name, document, "manual", actor, theme);
				return client.create(revision).flatMap(created -> {
					ThemePage page = new ThemePage();
					Metadata metadata = new Metadata();
					metadata.setName(name);
					metadata.setFinalizers(Set.of("aipagebuilder.halo.run/page-cleanup"));
					page.setMetadata(metadata);
					page.setSpec(new ThemePage.Spec());
					page.getSpec().setTitle(title);
					page.getSpec().setDescription(description);
					page.getSpec().setSlug(normalizedSlug);
					page.getSpec().setThemeLayout(themeLayout == null || themeLayout);
					page.getSpec().setAuthorizeRequired(authorizeRequired);
					page.getSpec().setMembers(members == null ? null
							: members.stream().filter(Objects::nonNull).toList());
					applyDraft(page, created);
					// single() turns an empty create result into an error so it takes the same
					// recovery path. On a lock or duplicate-key failure the just-created revision
					// is deleted before rethrowing. Any other error triggers a fetch by name: if a
					// page exists whose draftRevision is this revision, the create is treated as
					// having succeeded; otherwise the original error is rethrown.
					return client.create(page)
							.flux().single()
							.onErrorResume(error -> error instanceof OptimisticLockingFailureException
									|| error instanceof DuplicateKeyException
									? client.delete(created).onErrorResume(ignored -> Mono.empty())
											.then(Mono.error(error))
									: client.fetch(ThemePage.class, name)
											.filter(saved -> created.getMetadata().getName()
													.equals(saved.getSpec().getDraftRevision()))
											.switchIfEmpty(Mono.error(error)))
					.map(saved -> detail(saved, created));
				});
			});
			// A page without a slug needs neither the slug lock nor an availability check.
			if (normalizedSlug == null) {
				return write.get();
			}
			// The path format is checked before the slug lock is taken, so an invalid slug never
			// blocks other writers.
			PagePaths.validate(normalizedSlug);
			return writeSlug(normalizedSlug,
					() -> checkSlugAvailable(normalizedSlug, null).then(Mono.defer(write)));
		}).onErrorMap(DuplicateKeyException.class, error -> conflict("Slug already exists"))
				.onErrorMap(OptimisticLockingFailureException.class,
						error -> conflict("Slug already exists or page changed"));
	}

	public Mono<PageApi.PageDetail> get(String name) {
		return page(name).flatMap(this::draftDetail);
	}

	/**
	 * The request source must be "manual" or "ai". If the submitted document equals the current
	 * draft's document, the existing detail is returned and no revision is added, so repeated
	 * saves do not grow the history.
	 */
	public Mono<PageApi.PageDetail> save(String name, PageApi.SavePageRequest request, String actor) {
		return mutate(name, request.version(), page -> {
			if (!("manual".equals(request.source()) || "ai".equals(request.source()))) {
				return Mono.error(badRequest("source must be manual or ai"));
			}
			contentPolicy.validate(request.document());
			return revision(name, page.getSpec().getDraftRevision()).flatMap(current -> {
				if (Objects.equals(current.getSpec().getDocument(), request.document())) {
					return Mono.just(detail(page, current));
				}
				return withActiveTheme(theme -> writeDraft(page, request.document(), request.source(),
						actor, null, theme));
			});
		});
	}

	public Mono<PageApi.PageDetail> saveAi(String name, Long version, PageDocument document,
			String actor, String runId, String baseRevision, String slug, String title) {
		return saveAi(name, version, document, actor, runId, baseRevision, slug, title, null);
	}

	public Mono<PageApi.PageDetail> saveAi(String name, Long version, PageDocument document,
			String actor, String runId, String baseRevision, String slug, String title, String description) {
		return mutate(name, version, page -> {
			// baseRevision is the draft the AI run started from. If another save has moved the
			// draft since then, the AI result is rejected rather than written over it.
			if (baseRevision != null && !baseRevision.equals(page.getSpec().getDraftRevision())) {
				return Mono.error(conflict("Page changed; reload before saving"));
			}
			contentPolicy.validate(document);
			// A missing title or description is filled from the page before validation. This lets
			// a call that changes only one of them still check both.
			if (title != null || description != null) {
				validateProperties(title == null ? page.getSpec().getTitle() : title,
						description == null ? page.getSpec().getDescription() : description);
			}
			// AI may set a missing route, but never change an assigned or published one.
			if (slug != null && (page.getSpec().getSlug() != null
					|| page.getSpec().getPublishedRevision() != null)) {
				return Mono.error(conflict("已有访问路径或已发布的页面不能由 AI 更改路径"));
			}
			// Spec changes are applied to the fetched page in memory. Both branches then persist
			// them: the plain update when the document is unchanged, or writeDraft, which updates
			// the page after creating the revision. The AiCommit set here has no revision name;
			// writeDraft replaces it with one carrying the new revision.
			Supplier<Mono<PageApi.PageDetail>> write = () -> {
				if (title != null) {
					page.getSpec().setTitle(title);
				}
				if (description != null) {
					page.getSpec().setDescription(description);
				}
				if (slug != null) {
					page.getSpec().setSlug(slug);
				}
				page.getSpec().setLastAiCommit(new ThemePage.AiCommit(runId, null));
				page.getSpec().setUpdatedAt(Instant.now());
				return revision(name, page.getSpec().getDraftRevision()).flatMap(current -> {
					if (Objects.equals(current.getSpec().getDocument(), document)) {
						return client.update(page).map(saved -> detail(saved, current));
					}
					return withActiveTheme(theme -> writeDraft(page, document, "ai", actor, runId, theme));
				});
			};
			return slug == null ? write.get()
					: writeSlug(slug, () -> checkSlugAvailable(slug, name).then(Mono.defer(write)));
		});
	}

	/**
	 * Emits the page's last AI commit only if it belongs to runId. It is empty when the page has
	 * no commit or a different run committed last, and it errors with 404 when the page is missing
	 * or being deleted.
	 */
	public Mono<ThemePage.AiCommit> committedAiRun(String name, String runId) {
		return page(name).mapNotNull(page -> page.getSpec().getLastAiCommit())
				.filter(commit -> runId.equals(commit.runId()));
	}

	/**
	 * Each null request field keeps the current value, so this request cannot clear the title,
	 * slug or members to null. Members are checked on the merged list. When nothing differs, the
	 * current detail is returned without an update, so the page version does not change.
	 */
	public Mono<PageApi.PageDetail> updateProperties(String name, PageApi.UpdatePagePropertiesRequest request) {
		return mutate(name, request.version(), page -> {
			ThemePage.Spec spec = page.getSpec();
			String title = request.title() == null ? spec.getTitle() : request.title();
			String description = request.description() == null ? spec.getDescription() : request.description();
			validateProperties(title, description);
			String slug = request.slug() == null ? spec.getSlug() : request.slug();
			boolean layout = request.themeLayout() == null ? spec.isThemeLayout() : request.themeLayout();
			boolean authorizeRequired = request.authorizeRequired() == null ? spec.isAuthorizeRequired()
					: request.authorizeRequired();
			List<ThemePage.PageMember> members = request.members() == null ? spec.getMembers() : request.members();
			validateMembers(members);
			if (Objects.equals(title, spec.getTitle()) && Objects.equals(description, spec.getDescription())
					&& Objects.equals(slug, spec.getSlug())
					&& layout == spec.isThemeLayout()
					&& authorizeRequired == spec.isAuthorizeRequired()
					&& Objects.equals(members, spec.getMembers())) {
				return draftDetail(page);
			}
			Supplier<Mono<PageApi.PageDetail>> write = () -> {
				spec.setTitle(title);
				spec.setDescription(description);
				spec.setSlug(slug);
				spec.setThemeLayout(layout);
				spec.setAuthorizeRequired(authorizeRequired);
				spec.setMembers(members);
				spec.setUpdatedAt(Instant.now());
				return client.update(page).flatMap(this::draftDetail);
			};
			// At this point spec still holds the old slug, so the lock is taken only when the slug
			// actually changes. For example, changing from "about" to "about-us" locks "about-us"
			// and checks that no other page uses it.
			return Objects.equals(slug, spec.getSlug()) ? write.get()
					: writeSlug(slug, () -> checkSlugAvailable(slug, name).then(Mono.defer(write)));
		});
	}

	/**
	 * Throws rather than returning a Mono, so callers invoke it inside defer or a flatMap lambda,
	 * where Reactor turns the exception into an error signal. Lengths are String.length(), counted
	 * in UTF-16 units against the ContentPolicy limits.
	 */
	public static void validateProperties(String title, String description) {
		if (title == null || title.isBlank() || title.length() > ContentPolicy.MAX_TITLE) {
			throw badRequest("页面标题须为 1–200 个字符");
		}
		if (description != null && description.length() > ContentPolicy.MAX_DESCRIPTION) {
			throw badRequest("页面描述不能超过 1000 个字符");
		}
	}

	/**
	 * A null list is accepted, meaning no member list. Otherwise there must be at most 100
	 * entries, each with a kind and a non-blank name of at most 200 characters.
	 */
	static void validateMembers(List<ThemePage.PageMember> members) {
		if (members == null) {
			return;
		}
		if (members.size() > 100) {
			throw badRequest("页面访问成员不能超过 100 个");
		}
		for (ThemePage.PageMember member : members) {
			if (member == null || member.kind() == null || member.name() == null
					|| member.name().isBlank() || member.name().length() > 200) {
				throw badRequest("页面访问成员须包含有效的类型和名称");
			}
		}
	}

	public Mono<PageApi.PageDetail> publish(String name, Long version) {
		return publish(name, version, null);
	}

	/**
	 * expectedDraftRevision, when given, rejects publishing a draft other than the one the caller
	 * saw. Publishing needs a slug and rechecks that no other page holds it under the slug lock.
	 * The draft's document is run through the content policy again before it goes live, and the
	 * draft revision's theme is recorded as the published theme.
	 */
	public Mono<PageApi.PageDetail> publish(String name, Long version, String expectedDraftRevision) {
		return mutate(name, version, page -> {
			if (expectedDraftRevision != null && !expectedDraftRevision.equals(page.getSpec().getDraftRevision())) {
				return Mono.error(conflict("Page changed; reload before publishing"));
			}
			String slug = page.getSpec().getSlug();
			if (slug == null || slug.isBlank()) {
				return Mono.error(badRequest("请先设置访问路径再发布"));
			}
			return writeSlug(slug, () -> checkSlugAvailable(slug, name)
					.then(revision(name, page.getSpec().getDraftRevision())).flatMap(draft -> {
				contentPolicy.validate(draft.getSpec().getDocument());
				page.getSpec().setPublishedRevision(draft.getMetadata().getName());
				page.getSpec().setPublishedTheme(draft.getSpec().getTheme());
				page.getSpec().setUpdatedAt(Instant.now());
				return client.update(page).map(saved -> detail(saved, draft));
			}));
		});
	}

	/**
	 * Clears only the published pointers; the draft revision and its history stay in place.
	 */
	public Mono<PageApi.PageDetail> unpublish(String name, Long version) {
		return mutate(name, version, page -> {
			page.getSpec().setPublishedRevision(null);
			page.getSpec().setPublishedTheme(null);
			page.getSpec().setUpdatedAt(Instant.now());
			return client.update(page).flatMap(this::draftDetail);
		});
	}

	/**
	 * The restored document becomes a new draft revision whose parent is the current draft, so
	 * history is only appended to, never rewound. It keeps the historical revision's theme instead
	 * of the active theme.
	 */
	public Mono<PageApi.PageDetail> restore(String name, PageApi.RestoreRequest request, String actor) {
		return mutate(name, request.version(), page -> revision(name, request.revision()).flatMap(historical -> {
			contentPolicy.validate(historical.getSpec().getDocument());
			return writeDraft(page, historical.getSpec().getDocument(), "restore", actor, null,
					historical.getSpec().getTheme());
		}));
	}

	/**
	 * A page that already has a deletionTimestamp goes straight to cleanup without a version
	 * check, so a repeated delete can finish an interrupted one. Otherwise, under the page lock,
	 * deletion is refused while the chat session has an active or deleting session. A page with no
	 * chat session passes this check. The finalizer is ensured, with an update only when
	 * addFinalizers reports a change, before delete and cleanup.
	 */
	public Mono<Void> delete(String name, Long version) {
		return client.fetch(ThemePage.class, name).flatMap(existing -> {
			if (existing.getMetadata().getDeletionTimestamp() != null) {
				return PageReconciler.cleanup(client, existing);
			}
			return mutate(name, version, page -> client.fetch(PageChatSession.class, name)
					.flatMap(session -> session.getSpec().getActive() == null
							&& session.getSpec().getDeletingSessionId() == null
							? Mono.<PageChatSession>empty()
							: Mono.error(conflict("请先结束当前聊天操作再删除页面")))
					.then(Mono.defer(() -> ExtensionUtil.addFinalizers(page.getMetadata(),
							Set.of("aipagebuilder.halo.run/page-cleanup"))
							? client.update(page) : Mono.just(page)))
					.flatMap(client::delete)
					.flatMap(deleted -> PageReconciler.cleanup(client, deleted)));
		});
	}

	/**
	 * page(name) runs first so a missing page yields 404 rather than an empty list. Revisions are
	 * ordered newest first, with name as the tie-breaker.
	 */
	public Mono<List<PageApi.RevisionSummary>> revisions(String name) {
		return page(name).thenMany(client.listAll(ThemePageRevision.class, revisionOptions(name),
				Sort.by(Sort.Order.desc("metadata.creationTimestamp"), Sort.Order.asc("metadata.name"))))
				.map(PageService::revisionSummary).collectList();
	}

	public record RevisionList(List<PageApi.RevisionSummary> items, long total, int page, int size) {}

	/**
	 * Same ordering as the unpaged variant. The page and size echoed back are the requested
	 * values, not the ones reported by the list result.
	 */
	public Mono<RevisionList> revisions(String name, int page, int size) {
		if (page < 1 || size < 1 || size > 100) {
			return Mono.error(badRequest("page must be positive; size must be between 1 and 100"));
		}
		return page(name)
				.then(client.listBy(ThemePageRevision.class, revisionOptions(name),
						PageRequestImpl.of(page, size,
								Sort.by(Sort.Order.desc("metadata.creationTimestamp"),
										Sort.Order.asc("metadata.name")))))
				.map(result -> new RevisionList(result.getItems().stream()
						.map(PageService::revisionSummary).toList(), result.getTotal(), page, size));
	}

	/**
	 * revision() also checks that the revision belongs to this page, so a revision name from
	 * another page gives 404.
	 */
	public Mono<PageApi.RevisionDetail> revisionDetail(String name, String revisionName) {
		return page(name).then(revision(name, revisionName))
				.map(revision -> new PageApi.RevisionDetail(revisionSummary(revision),
						revision.getSpec().getDocument()));
	}

	public Mono<PageApi.PageDetail> published(String slug) {
		return findPublished(slug).switchIfEmpty(Mono.error(notFound()));
	}

	/**
	 * Takes the first page with this slug that is neither being deleted nor unpublished, and loads
	 * its published revision. It is empty when there is none; published() turns that empty result
	 * into a 404.
	 */
	public Mono<PageApi.PageDetail> findPublished(String slug) {
		return client.listAll(ThemePage.class, slugOptions(slug), Sort.unsorted())
				.filter(page -> page.getMetadata().getDeletionTimestamp() == null
						&& page.getSpec().getPublishedRevision() != null)
				.next()
				.flatMap(page -> revision(page.getMetadata().getName(), page.getSpec().getPublishedRevision())
						.map(revision -> detail(page, revision)));
	}

	/**
	 * A held slug fails immediately with 409 rather than queuing. collectList gathers the write's
	 * result so doOnTerminate releases the slug on completion or error, after which the first
	 * value, or empty, is re-emitted.
	 */
	private <T> Mono<T> writeSlug(String slug, Supplier<Mono<T>> write) {
		return Mono.defer(() -> {
			if (!slugWrites.add(slug)) {
				return Mono.error(conflict("Slug is being changed; retry after the current operation"));
			}
			// Cache the write so a cancelled subscriber does not release the slug lock
			// while the write is still running.
			return Mono.defer(write).flux().collectList()
					.doOnTerminate(() -> slugWrites.remove(slug))
					.flatMap(values -> values.isEmpty() ? Mono.<T>empty() : Mono.just(values.getFirst()))
					.cache();
		});
	}

	/**
	 * name is the page allowed to keep the slug; null, as in create, means any page using it is a
	 * conflict. slugOptions does not filter on deletionTimestamp, so a page still being deleted
	 * keeps occupying its slug.
	 */
	private Mono<Void> checkSlugAvailable(String slug, String name) {
		return Mono.defer(() -> {
			PagePaths.validate(slug);
			return client.listAll(ThemePage.class, slugOptions(slug), Sort.unsorted())
					.filter(page -> !Objects.equals(name, page.getMetadata().getName()))
					.hasElements()
					.flatMap(occupied -> occupied ? Mono.error(conflict("Slug already exists")) : Mono.empty());
		});
	}

	private static ListOptions slugOptions(String slug) {
		return new ListOptions().setFieldSelector(FieldSelector.of(Queries.equal("spec.slug", slug)));
	}

	/**
	 * The new revision records the current draft as its parent before the page is switched to it.
	 * If the page update hits an optimistic lock failure, the new revision is deleted so no
	 * unreferenced revision remains. Other errors leave the revision in place.
	 */
	private Mono<PageApi.PageDetail> writeDraft(ThemePage page, PageDocument document, String source,
			String actor, String runId, ThemeRef theme) {
		ThemePageRevision revision = newRevision(page.getMetadata().getName(), document, source, actor, theme);
		revision.getSpec().setParentRevision(page.getSpec().getDraftRevision());
		return client.create(revision).flatMap(created -> {
			applyDraft(page, created);
			if (runId != null) {
				page.getSpec().setLastAiCommit(new ThemePage.AiCommit(runId, created.getMetadata().getName()));
			}
			return client.update(page)
					.onErrorResume(OptimisticLockingFailureException.class,
							error -> client.delete(created).onErrorResume(ignored -> Mono.empty())
									.then(Mono.error(error)))
					.map(saved -> detail(saved, created));
		});
	}

	/**
	 * version is the metadata version the caller last read. For example, a client holding version
	 * 7 after another save moved the page to 8 gets a 409. All work runs inside coordinate, and
	 * lock and duplicate errors from the action are mapped to 409.
	 */
	private <T> Mono<T> mutate(String name, Long version, Function<ThemePage, Mono<T>> action) {
		return coordinate(name, () -> {
			if (version == null) {
				return Mono.error(badRequest("version is required"));
			}
			return page(name).flatMap(page -> {
				if (!Objects.equals(version, page.getMetadata().getVersion())) {
					return Mono.error(conflict("Page changed; reload before saving"));
				}
				return action.apply(page);
			});
		}).onErrorMap(DuplicateKeyException.class, error -> conflict("Slug already exists"))
				.onErrorMap(OptimisticLockingFailureException.class,
						error -> conflict("Page changed; reload before saving"));
	}

	/**
	 * Runs action while holding the page lock once the page is confirmed to exist and not be
	 * deleting. Unlike mutate, it does no version check.
	 */
	public <T> Mono<T> withLivePage(String name, Supplier<Mono<T>> action) {
		return coordinate(name, () -> page(name).then(Mono.defer(action)));
	}

	/**
	 * Runs the reservation under the page lock after the version check, so it is ordered against
	 * saves, publishes and deletes of the same page.
	 */
	public Mono<Void> reserveRun(String name, Long version, Supplier<Mono<Void>> reservation) {
		return mutate(name, version, page -> reservation.get());
	}

	/**
	 * A fresh token per call identifies the holder, so a late release from one call cannot free a
	 * lock that a later call has taken for the same name.
	 */
	private <T> Mono<T> coordinate(String name, Supplier<Mono<T>> action) {
		return Mono.defer(() -> {
			Object token = new Object();
			// One write per page at a time; the token is released on any terminal
			// signal or cancellation.
			if (pageWrites.putIfAbsent(name, token) != null) {
				return Mono.error(conflict("页面正在修改，请稍后重试"));
			}
			return Mono.defer(action).doOnSuccess(ignored -> pageWrites.remove(name, token))
					.doOnError(ignored -> pageWrites.remove(name, token))
					.doFinally(signal -> pageWrites.remove(name, token));
		});
	}

	/**
	 * A page with a deletionTimestamp is treated the same as a missing one: both give 404.
	 */
	private Mono<ThemePage> page(String name) {
		return client.fetch(ThemePage.class, name)
				.filter(page -> page.getMetadata().getDeletionTimestamp() == null)
				.switchIfEmpty(Mono.error(notFound()));
	}

	/**
	 * A null or blank reference, a revision being deleted, and a revision belonging to another
	 * page all give the same 404.
	 */
	private Mono<ThemePageRevision> revision(String name, String reference) {
		if (reference == null || reference.isBlank()) {
			return Mono.error(notFound());
		}
		return client.fetch(ThemePageRevision.class, reference)
				.filter(revision -> revision.getMetadata().getDeletionTimestamp() == null
						&& name.equals(revision.getSpec().getPageName()))
				.switchIfEmpty(Mono.error(notFound()));
	}

	private Mono<PageApi.PageDetail> draftDetail(ThemePage page) {
		return revision(page.getMetadata().getName(), page.getSpec().getDraftRevision())
				.map(revision -> detail(page, revision));
	}

	// Revisions of the given page that are not being deleted.
	private static ListOptions revisionOptions(String name) {
		return new ListOptions().setFieldSelector(
				FieldSelector.of(Queries.equal("spec.pageName", name))
						.andQuery(Queries.isNull("metadata.deletionTimestamp")));
	}

	/**
	 * Reactor cannot carry null, so the theme is wrapped in Optional. When no theme is active,
	 * action still runs and receives null.
	 */
	private <T> Mono<T> withActiveTheme(Function<ThemeRef, Mono<T>> action) {
		return themes.activeThemeIdentity().map(Optional::of).defaultIfEmpty(Optional.<ThemeRef>empty())
				.flatMap(theme -> action.apply(theme.orElse(null)));
	}

	/**
	 * Each revision gets a random name independent of the page name. The document is serialized
	 * once; that JSON string is both hashed and parsed back, so the stored document and
	 * contentHash come from the same text.
	 */
	private static ThemePageRevision newRevision(String name, PageDocument document, String source,
			String actor, ThemeRef theme) {
		ThemePageRevision revision = new ThemePageRevision();
		Metadata metadata = new Metadata();
		metadata.setName(UUID.randomUUID().toString());
		revision.setMetadata(metadata);
		ThemePageRevision.Spec spec = new ThemePageRevision.Spec();
		spec.setPageName(name);
		spec.setCreatedBy(actor);
		spec.setSource(source);
		spec.setTheme(theme);
		String json = Json.toJson(document);
		spec.setDocument(Json.fromJson(json, PageDocument.class));
		spec.setContentHash(sha256(json));
		revision.setSpec(spec);
		return revision;
	}

	/**
	 * Returns 64 lowercase hex characters. SHA-256 is a required algorithm on every Java platform,
	 * so the catch only wraps a checked exception.
	 */
	private static String sha256(String value) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(value.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void applyDraft(ThemePage page, ThemePageRevision revision) {
		page.getSpec().setDraftRevision(revision.getMetadata().getName());
		page.getSpec().setUpdatedAt(Instant.now());
	}

	private static PageApi.PageDetail detail(ThemePage page, ThemePageRevision revision) {
		return new PageApi.PageDetail(summary(page), revision.getSpec().getDocument(),
				revision.getSpec().getTheme());
	}

	/**
	 * The unpublished-changes flag is true whenever draft and published names differ. This
	 * includes a page never published (draft set, published null); right after publish both are
	 * equal, so it is false.
	 */
	private static PageApi.PageSummary summary(ThemePage page) {
		ThemePage.Spec spec = page.getSpec();
		String name = page.getMetadata().getName();
		return new PageApi.PageSummary(name, spec.getSlug(), spec.getTitle(), spec.getDescription(),
				page.getMetadata().getVersion(), page.getSpec().isThemeLayout(),
				spec.isAuthorizeRequired(), spec.getMembers(),
				spec.getDraftRevision(), spec.getPublishedRevision(), spec.getUpdatedAt(),
				!Objects.equals(spec.getDraftRevision(), spec.getPublishedRevision()),
				spec.getPublishedTheme());
	}

	private static PageApi.RevisionSummary revisionSummary(ThemePageRevision revision) {
		return new PageApi.RevisionSummary(revision.getMetadata().getName(),
				revision.getMetadata().getCreationTimestamp(), revision.getSpec().getCreatedBy(),
				revision.getSpec().getSource(), revision.getSpec().getParentRevision(),
				revision.getSpec().getTheme());
	}

	private static ResponseStatusException badRequest(String reason) {
		return new ResponseStatusException(HttpStatus.BAD_REQUEST, reason);
	}

	private static ResponseStatusException conflict(String reason) {
		return new ResponseStatusException(HttpStatus.CONFLICT, reason);
	}

	/**
	 * Pages and revisions share one message, so a caller cannot tell which of the two was missing.
	 */
	private static ResponseStatusException notFound() {
		return new ResponseStatusException(HttpStatus.NOT_FOUND, "Page or revision not found");
	}
}
