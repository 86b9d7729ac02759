/*
 * App repository with specification queries and a lookup by a set of app ids.
 */
package com.calnelor.dao;

import com.calnelor.entity.App;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.List;

public interface AppDao extends JpaRepository<App, Long>, JpaSpecificationExecutor<App> {

    /**
     * Ids without an app are simply absent from the result, and an id given twice still yields one
     * row.
     */
    @Query("select a from App a where a.appId in :appIds")
    List<App> findAppsByAppIds(@Param("appIds") Collection<Long> appIds);
}
