/*
 * A doc tree's metadata, spec and status together with its child nodes. Setters return the node,
 * and children starts as an empty list.
 */
package run.halo.doc.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import run.halo.app.extension.MetadataOperator;
import run.halo.doc.extensions.DocTree;

/**
 * A doc tree with its children, for navigation.
 */
@Data
@Accessors(chain = true)
public class DocTreeNode {

    private MetadataOperator metadata;

    private DocTree.Spec spec;

    private DocTree.Status status;

    private List<DocTreeNode> children = new ArrayList<>();
}
