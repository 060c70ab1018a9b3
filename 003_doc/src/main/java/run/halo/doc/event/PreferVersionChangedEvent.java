/*
 * Spring application event naming a project whose preferred version changed;
 * ProjectTotalDocsUpdater recounts that project's documents.
 */
package run.halo.doc.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class PreferVersionChangedEvent extends ApplicationEvent {

    private final String projectName;

    public PreferVersionChangedEvent(Object source, String projectName) {
        super(source);
        this.projectName = projectName;
    }
}
