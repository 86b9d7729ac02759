/*
 * Looks up companies through Hibernate Envers audit data, so a tax number that was later changed
 * still finds its company. findCompanyIdByHisTaxNum searches every revision of Company for the tax
 * number and takes the newest match. findByHisTaxNum then loads the current row, while pageHistory
 * pages all revisions of that company through CompanyDao.findRevisions and maps each one to a
 * CompanyHisDTO.
 */
package com.calnelor.business.company.service;

import com.calnelor.dao.CompanyDao;
import com.calnelor.domain.company.CompanyHisDTO;
import com.calnelor.entity.Company;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.query.AuditEntity;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.history.Revision;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Company history from the Envers revisions of {@link Company}: a company is found by any tax
 * number it has had.
 */
@Service
public class CompanyHistoryService {

    private final CompanyDao companyDao;
    private final EntityManager entityManager;

    public CompanyHistoryService(CompanyDao companyDao, EntityManager entityManager) {
        this.companyDao = companyDao;
        this.entityManager = entityManager;
    }

    /**
     * The current state of the company that had the tax number most recently.
     */
    @Transactional(readOnly = true)
    public Optional<Company> findByHisTaxNum(String taxNum) {
        // The result is empty when no revision ever had the tax number, or when the company row no
        // longer exists.
        return this.findCompanyIdByHisTaxNum(taxNum).flatMap(companyDao::findById);
    }

    /**
     * The revisions of the company that had the tax number most recently.
     */
    @Transactional(readOnly = true)
    public Page<CompanyHisDTO> pageHistory(String taxNum, Pageable pageable) {
        Optional<Long> companyIdOptional = this.findCompanyIdByHisTaxNum(taxNum);
        if (!companyIdOptional.isPresent()) {
            // No matching revision yields an empty page that keeps the requested pageable.
            return Page.empty(pageable);
        }
        Long companyId = companyIdOptional.get();
        // This pages over every revision of the company, including revisions that carry other tax
        // numbers.
        Page<Revision<Integer, Company>> revisions = companyDao.findRevisions(companyId, pageable);
        return revisions.map(revision -> this.toHisDTO(companyId, revision));
    }

    private Optional<Long> findCompanyIdByHisTaxNum(String taxNum) {
        // selectEntitiesOnly true returns plain Company snapshots, and selectDeletedEntities false
        // leaves out deletion revisions. Ordering by revision number descending with a maximum of
        // one result picks the latest snapshot that had the tax number.
        List<?> snapshots = AuditReaderFactory.get(entityManager).createQuery()
                .forRevisionsOfEntity(Company.class, true, false)
                .add(AuditEntity.property("taxNum").eq(taxNum))
                .addOrder(AuditEntity.revisionNumber().desc())
                .setMaxResults(1)
                .getResultList();
        // The cast holds because selectEntitiesOnly returns entities rather than object arrays.
        return snapshots.stream().findFirst().map(snapshot -> ((Company) snapshot).getCompanyId());
    }

    private CompanyHisDTO toHisDTO(Long companyId, Revision<Integer, Company> revision) {
        CompanyHisDTO dto = new CompanyHisDTO();
        Company company = revision.getEntity();
        dto.setCompanyId(companyId);
        dto.setCompanyCode(company.getCompanyCode());
        dto.setCompanyName(company.getCompanyName());
        dto.setTaxNum(company.getTaxNum());
        dto.setHostTenantId(company.getHostTenantId());
        dto.setStatus(company.getStatus());
        // getRequiredRevisionNumber throws if the revision carries no number.
        dto.setRevision(revision.getRequiredRevisionNumber());
        dto.setRevisionType(revision.getMetadata().getRevisionType().name());
        // The revision time is null when the metadata has no instant.
        dto.setRevisionTime(revision.getRevisionInstant().map(Date::from).orElse(null));
        return dto;
    }
}
