/*
 * Lists a user's tags, either all of them or those with one name, and removes all of a user's
 * tags.
 */
package com.calnelor.dao;

import com.calnelor.entity.UserTag;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;

public interface UserTagDao extends JpaRepository<UserTag, Long>, JpaSpecificationExecutor<UserTag> {

    List<UserTag> findByUserId(Long userId);

    List<UserTag> findByUserIdAndTagName(Long userId, String tagName);

    /**
     * One bulk statement for every tag of the user; entity callbacks do not run, and a user with
     * no tags is a no-op.
     */
    @Modifying
    @Transactional
    @Query("delete from UserTag t where t.userId = :userId")
    void deleteByUserId(@Param("userId") Long userId);
}
