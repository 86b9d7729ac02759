package io.geewit.core.utils.tree;

import org.apache.commons.lang3.tuple.Pair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Stand-in for the outside library's tree helper, written from its callers: builds trees out of
 * flat node lists. A node whose parent is not in the list (or has none) is a root; children keep
 * the order of the list.
 */
public final class TreeUtils {

    private TreeUtils() {
    }

    /**
     * Links the nodes into trees (each node's children are set) and returns the roots.
     */
    public static <N extends TreeNode<N, ID>, ID> List<N> buildTree(Collection<N> nodes) {
        return buildTree(nodes, childrenMap(nodes));
    }

    private static <N extends TreeNode<N, ID>, ID> List<N> buildTree(Collection<N> nodes, Map<ID, List<N>> childrenMap) {
        if (nodes == null || nodes.isEmpty()) {
            return new ArrayList<>();
        }
        Set<ID> ids = new HashSet<>();
        for (N node : nodes) {
            if (node != null && node.getId() != null) {
                ids.add(node.getId());
            }
        }
        List<N> roots = new ArrayList<>();
        for (N node : nodes) {
            if (node == null) {
                continue;
            }
            node.setChildren(childrenMap.getOrDefault(node.getId(), new ArrayList<>()));
            if (node.getParentId() == null || !ids.contains(node.getParentId()) || Objects.equals(node.getParentId(), node.getId())) {
                roots.add(node);
            }
        }
        return roots;
    }

    /**
     * Builds the trees as {@link #buildTree} does and cascades the checked keys down them: the
     * right side holds the checked keys (kept even when no node has them) plus the keys of every
     * descendant of a checked node. The returned set is mutable.
     */
    public static <N extends TreeNode<N, ID>, ID> Pair<List<N>, Set<ID>> buildTreeAndCascadeCheckKeys(Collection<N> nodes, Collection<ID> checkedKeys) {
        Map<ID, List<N>> childrenMap = childrenMap(nodes);
        List<N> roots = buildTree(nodes, childrenMap);
        Set<ID> keys = new HashSet<>();
        if (checkedKeys == null || checkedKeys.isEmpty()) {
            return Pair.of(roots, keys);
        }
        keys.addAll(checkedKeys);
        if (nodes == null || nodes.isEmpty()) {
            return Pair.of(roots, keys);
        }
        Deque<ID> pending = new ArrayDeque<>();
        for (ID key : checkedKeys) {
            if (key != null) {
                pending.add(key);
            }
        }
        while (!pending.isEmpty()) {
            ID key = pending.poll();
            for (N child : childrenMap.getOrDefault(key, new ArrayList<>())) {
                if (child.getId() != null && keys.add(child.getId())) {
                    pending.add(child.getId());
                }
            }
        }
        return Pair.of(roots, keys);
    }

    private static <N extends TreeNode<N, ID>, ID> Map<ID, List<N>> childrenMap(Collection<N> nodes) {
        Map<ID, List<N>> childrenMap = new LinkedHashMap<>();
        if (nodes == null) {
            return childrenMap;
        }
        for (N node : nodes) {
            if (node == null || node.getParentId() == null || Objects.equals(node.getParentId(), node.getId())) {
                continue;
            }
            childrenMap.computeIfAbsent(node.getParentId(), k -> new ArrayList<>()).add(node);
        }
        return childrenMap;
    }
}
