/*
 * Lists a user's app links and removes all of them at once.
 */
package com.calnelor.dao;

import com.calnelor.entity.UserApp;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;

public interface UserAppDao extends JpaRepository<UserApp, Long>, JpaSpecificationExecutor<UserApp> {

    List<UserApp> findByUserId(Long userId);

    /**
     * One bulk delete of every row for the user, in the caller's transaction if there is one;
     * loaded entities are not updated, and a user with no rows is a no-op.
     */
    @Modifying
    @Transactional
    @Query("delete from UserApp r where r.userId = :userId")
    void deleteByUserId(@Param("userId") Long userId);
}
