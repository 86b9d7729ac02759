package com.calnelor.domain.org;

import io.geewit.core.utils.tree.TreeNode;

/**
 * An org as users, tenants and trees see it; the org entity is one. Its tree id is the org id.
 *
 * @param <O> the org type itself
 */
public interface OrgDto<O extends OrgDto<O>> extends TreeNode<O, Long> {
}
