package io.geewit.core.utils.tree;

import java.util.List;

/**
 * Stand-in for the outside library's tree node contract, written from its callers: what
 * {@link TreeUtils} needs to link a flat list into a tree (a node's id, its parent's id, and a
 * place for its children).
 *
 * @param <N>  the node type itself
 * @param <ID> the id type
 */
public interface TreeNode<N extends TreeNode<N, ID>, ID> {

    ID getId();

    ID getParentId();

    void setChildren(List<N> children);
}
