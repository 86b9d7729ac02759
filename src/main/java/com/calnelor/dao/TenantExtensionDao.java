/*
 * Stores tenant extensions and lists every extension of a tenant by tenant id, or an empty list
 * when it has none.
 */
package com.calnelor.dao;

import com.calnelor.entity.TenantExtension;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

import java.util.List;

public interface TenantExtensionDao extends JpaRepository<TenantExtension, Long>, JpaSpecificationExecutor<TenantExtension> {

    List<TenantExtension> findByTenantId(Long tenantId);
}
