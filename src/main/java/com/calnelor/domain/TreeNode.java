/*
 * Carries one node of the service package tree to JSON in the List view, with its child nodes
 * nested in children.
 */
package com.calnelor.domain;

import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * A node of the service package tree: a service package, a resource set or a resource.
 * id is the node's tree key (a level prefix and the row id, e.g. "PG_1" for package 1) and
 * parentKey the id of its parent ("PG_0" above the packages); key is the row id of the package,
 * set or resource; type is SERVICE_PACKAGE, RESOURCESET or RESOURCE; path is the ids from the
 * root, joined by "||".
 */
@Data
@NoArgsConstructor
public class TreeNode {

    @JsonView(View.List.class)
    private String id;

    @JsonView(View.List.class)
    private Long key;

    @JsonView(View.List.class)
    private String parentKey;

    @JsonView(View.List.class)
    private String title;

    @JsonView(View.List.class)
    private String type;

    /**
     * path and children stay out of equals and hashCode, so a node compares by id, key, parentKey,
     * title and type, and adding children does not change its hash in a set.
     */
    @EqualsAndHashCode.Exclude
    @JsonView(View.List.class)
    private String path;

    @EqualsAndHashCode.Exclude
    @JsonView(View.List.class)
    private List<TreeNode> children;

    /**
     * Leaves path and children null.
     */
    public TreeNode(String id, Long key, String parentKey, String title, String type) {
        this.id = id;
        this.key = key;
        this.parentKey = parentKey;
        this.title = title;
        this.type = type;
    }
}
