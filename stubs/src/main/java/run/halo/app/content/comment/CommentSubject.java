// Stand-in for the host's comment subject: an extension that comments can attach to.
package run.halo.app.content.comment;

import reactor.core.publisher.Mono;
import run.halo.app.extension.Extension;
import run.halo.app.extension.Ref;

public interface CommentSubject<T extends Extension> {

    Mono<T> get(String name);

    Mono<SubjectDisplay> getSubjectDisplay(String name);

    boolean supports(Ref ref);

    record SubjectDisplay(String title, String url, String kindName) {
    }
}
