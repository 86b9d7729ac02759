/*
 * Spring Data repository for OrgVirtual rows, with a derived lookup of those that belong to one
 * org.
 */
package com.calnelor.dao;

import com.calnelor.entity.OrgVirtual;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

import java.util.List;

public interface OrgVirtualDao extends JpaRepository<OrgVirtual, Long>, JpaSpecificationExecutor<OrgVirtual> {

    List<OrgVirtual> findByOrgStructId(Long orgStructId);
}
