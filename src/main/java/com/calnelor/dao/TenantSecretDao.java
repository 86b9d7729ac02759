/*
 * Reads a tenant's secret by tenant id.
 */
package com.calnelor.dao;

import com.calnelor.entity.TenantSecret;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TenantSecretDao extends JpaRepository<TenantSecret, Long>, JpaSpecificationExecutor<TenantSecret> {

    /**
     * Null when the tenant has no secret row and an exception when it has several; the primitive
     * id means a caller cannot pass null.
     */
    @Query("select s.secret from TenantSecret s where s.tenantId = :tenantId")
    String findSecretByTenantId(@Param("tenantId") long tenantId);
}
