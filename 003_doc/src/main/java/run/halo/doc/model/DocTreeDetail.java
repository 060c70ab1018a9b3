/*
 * Chainable view model for rendering one documentation tree entry together with its project,
 * current language and version, the version and language choices, the sibling trees, breadcrumbs
 * and child nodes. The doc info and previous/next links may be null, while the crumb and child
 * lists start as empty immutable lists rather than null.
 */
package run.halo.doc.model;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jspecify.annotations.Nullable;

import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;

@Data
@Accessors(chain = true)
public class DocTreeDetail {

    @Nullable
    private DocWithContent docInfo;

    private DocTree docTree;

    private Project project;

    private Language currentLanguage;

    private ProjectVersion currentVersion;

    private List<ProjectVersion> versions;

    private List<DocTreeNode> docTrees;

    private List<Language> languages;

    private List<DocTreeNode> crumbs = List.of();

    private List<DocTreeNode> sonNodes = List.of();

    @Nullable
    private LinkNavigation linkNavigation;

    /**
     * Delegates to DocTree.isDoc, so isTree is always its exact opposite for the same docTree.
     */
    public boolean isDoc() {
        return DocTree.isDoc(docTree);
    }

    public boolean isTree() {
        return !isDoc();
    }
}
