/*
 * Exports organizations matching a query to Excel sheets. write pages through matching OrgStruct
 * rows, 1000 at a time and newest first. fillOrg attaches company numbers to each page in parallel
 * on ImportExportThreadPool and returns the same objects in their original order. writeSheet then
 * sends each organization to each requested sheet. The "组织" sheet receives map rows with parent
 * code, type value, joined company numbers and an auth switch. The "公司" sheet receives rows copied
 * from the linked company. The total match count is stored under SUCCESS_SIZE.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.OrgModel;
import com.calnelor.business.company.service.CompanyExtensionService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.business.tenant.excel.CompanyExportData;
import com.calnelor.config.ImportExportThreadPool;
import com.calnelor.constants.ExtensionStatus;
import com.calnelor.dao.OrgCompanynoDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.entity.OrgCompanyRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.criteria.Predicate;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Org excel export service
 */
@Service
public class OrgExcelExportService implements ExcelWriteService {
    private static final Logger logger = LoggerFactory.getLogger(OrgExcelExportService.class);
    /**
     * Company numbers are joined with this delimiter, so the set {"A","B"} becomes "A/B" or "B/A",
     * because set order is not fixed.
     */
    private static final String COMPANYNOS_DELIMITER = "/";

    @Autowired
    private OrgStructDao orgStructDao;
    @Autowired
    private OrgCompanynoDao orgCompanynoDao;
    @Autowired
    private CompanyExtensionService companyExtensionService;

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.ORG_IMPORT;
    }

    @Override
    public void write(Context context) {
        // The query under "P_QUERY" supplies both the row filter and the list of sheet names to
        // fill.
        OrgModel.Request.Query query = context.getParam("P_QUERY", OrgModel.Request.Query.class);
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        final List<String> sheetNames = query.getSheets();
        Integer maxPageSize = context.getMaxPageSize();
        logger.info("maxPageSize:{}" , maxPageSize);

        // Sorting on createTime descending keeps page boundaries stable while the loop walks
        // through pages of 1000.
        Pageable pageable = PageRequest.of(0, 1000, Sort.by(Sort.Direction.DESC, "createTime"));

        Page<OrgStruct> page;
        while (true) {
            page = excelPage(query, pageable);
            List<OrgStruct> orgStructList = page.getContent();
            // Each page is fully enriched before any of its rows are written.
            List<OrgStruct> resultList = fillOrg(orgStructList);
            resultList.forEach(org -> {
                sheetNames.forEach(sheetName -> writeSheet(simpleExcelWriter, sheetName, org));
            });

            // page.getNumber() is zero-based, so the loop writes at most maxPageSize + 1 pages.
            // With maxPageSize 2, pages 0, 1 and 2 are written, and the loop breaks after page 2
            // because 2 >= 2.
            if (!page.hasNext() || pageable.next() == null || page.getNumber() >= maxPageSize) {
                break;
            }
            pageable = pageable.next();
        }

        // The total comes from the last fetched page and counts every matching row, so it can be
        // larger than the rows written when maxPageSize ends the loop early.
        simpleExcelWriter.param("SUCCESS_SIZE", page.getTotalElements());
    }

    private Page<OrgStruct> excelPage(OrgModel.Request.Query query, Pageable pageable) {
        // The specification is rebuilt from the same query for every page. The "Org.graph" entity
        // graph controls which associations are fetched with each org.
        final Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);
        return orgStructDao.findAll(specification, pageable, EntityGraphs.named("Org.graph"));
    }

    private List<OrgStruct> fillOrg(List<OrgStruct> orgStructList) {
        // For n rows above the core pool size c, chunks hold n / c rows; otherwise each chunk
        // holds one row. Were c 4, n = 10 gives size 2, so there are five chunks. An empty list
        // gives no chunks, and an empty list comes back.
        final int partitionSize = orgStructList.size() > ImportExportThreadPool.CORE_POOL_SIZE ? orgStructList.size() / ImportExportThreadPool.CORE_POOL_SIZE : 1;
        List<CompletableFuture> futureList = new ArrayList<>();
        // partition returns sublist views over the page's list, and batchSetExtend changes the
        // OrgStruct objects in place.
        List<List<OrgStruct>> partitionList = ListUtils.partition(orgStructList, partitionSize);
        partitionList.forEach(list -> {
            futureList.add(CompletableFuture.runAsync(() -> batchSetExtend(list), ImportExportThreadPool.get()));
        });

        try {
            // get blocks until every chunk has finished. A failure in any chunk arrives as an
            // ExecutionException and is rethrown as an IllegalArgumentException.
            CompletableFuture.allOf(futureList.toArray(new CompletableFuture[] {})).get();
            List<OrgStruct> resultList = new ArrayList<>();
            // Concatenating the chunks in order rebuilds the page's rows in their original sort
            // order.
            partitionList.forEach(item -> resultList.addAll(item));
            return resultList;
        } catch (InterruptedException | ExecutionException e) {
            logger.error("error to async fill org extend:{}", e.getMessage());
            throw new IllegalArgumentException(e.getMessage());
        } catch (UnsupportedOperationException unsupportedOperationException) {
            logger.error("error to handle query result:{}", unsupportedOperationException.getMessage());
            throw new IllegalArgumentException(unsupportedOperationException.getMessage());
        }
    }

    private void batchSetExtend(List<OrgStruct> list) {
        list.forEach(org -> {
            // Rows without a positive orgId are left without company numbers but are still
            // exported.
            if (org == null || org.getOrgId() == null || org.getOrgId() <= 0) {
                return;
            }
            // This issues one repository query per organization, running on the pool thread that
            // handles its chunk.
            List<OrgCompanyRel> orgCompanyRels = orgCompanynoDao.findByOrgId(org.getOrgId());
            Set<String> companyNos = orgCompanyRels.stream()
                .map(OrgCompanyRel::getCompanyNo)
                .filter(companyNo -> StringUtils.isNoneBlank(companyNo))
                .collect(Collectors.toSet());
            org.setCompanyNos(companyNos);
            if (OrgType.COMPANY.equals(org.getOrgType())) {
                org.setCompanyCode(org.getCompanyCode());
                org.setCompanyName(org.getCompanyName());
                org.setTaxNum(org.getTaxNum());
            }
        });
    }

    private void writeSheet(SimpleExcelWriter simpleExcelWriter, String sheetName, OrgStruct org) {
        // Sheet names must match exactly; any other requested name produces no rows.
        switch (sheetName) {
            case "组织":
                // Every typed organization except GROUP goes to the organization sheet; rows with
                // a null type are skipped.
                if (org.getOrgType() != null && !OrgType.GROUP.equals(org.getOrgType())) {
                    writeOrgSheet(simpleExcelWriter, sheetName, org);
                }
                break;
            case "公司":
                if (OrgType.COMPANY.equals(org.getOrgType())) {
                    logger.info("writeCompanySheet");
                    writeCompanySheet(simpleExcelWriter, sheetName, org);
                }
                break;
            default:
                break;
        }

    }

    private void writeCompanySheet(SimpleExcelWriter simpleExcelWriter, String sheetName, OrgStruct org) {
        // A company row is written only when the org has a linked company with a non-null tax
        // number.
        if (org.getCompany() == null || org.getCompany().getTaxNum() == null) {
            logger.info("org.company = null, return");
            return;
        }
        CompanyExportData row = new CompanyExportData();
        // Only properties whose names exist on CompanyExportData are copied from the company.
        BeanUtils.copyProperties(org.getCompany(), row);
        simpleExcelWriter.fill(sheetName, Stream.of(row).collect(Collectors.toList()));
    }

    private void writeOrgSheet(SimpleExcelWriter simpleExcelWriter, String sheetName, OrgStruct org) {
        Map<String, Object> row = new HashMap<>(30);
        // companyNos is excluded from the copy so that the raw set never lands in the row; it is
        // added below as a joined string.
        BeanUtils.copyProperties(org, row, Stream.of("companyNos").toArray(String[]::new));
        if (org.getParentId() != null && org.getParentId() > 0) {
            // Runs one extra lookup per row to find the parent by orgId; the lambda is cast to
            // also be Serializable.
            Specification<OrgStruct> specification = (Specification<OrgStruct> & Serializable) (root, criteriaQuery, builder) -> {
                List<Predicate> predicates = new ArrayList<>();
                predicates.add(builder.equal(root.get("orgId"), org.getParentId()));
                criteriaQuery.where(predicates.stream().toArray(Predicate[]::new));
                return criteriaQuery.getRestriction();
            };
            // parentCode is set only when the parent row exists; otherwise the column stays unset.
            Optional<OrgStruct> parentOptional = orgStructDao.findOne(specification);
            parentOptional.ifPresent(orgStruct -> {
                row.put("parentCode", orgStruct.getOrgCode());
            });
        }
        if (org.getOrgType() != null) {
            // The enum copied above is replaced with its value() form for the cell.
            row.put("orgType", org.getOrgType().value());
        }
        if (!CollectionUtils.isEmpty(org.getCompanyNos())) {
            String companyNos = String.join(COMPANYNOS_DELIMITER, org.getCompanyNos());
            row.put("companyNos", companyNos);
        }

        if (OrgType.COMPANY.equals(org.getOrgType())) {
            if (org.getCompanyId() != null) {
                // 查询公司的终端开关
                int authSwitch = companyExtensionService.getCompanyTerminalSwitch(org.getTenantId(), org.getCompanyId());
                // Only COMPANY rows get authSwitch. It comes from the company's terminal switch,
                // or is DIABLED when companyId is null.
                row.put("authSwitch", authSwitch);
            } else {
                // companyId 为空时默认关闭
                row.put("authSwitch", ExtensionStatus.DIABLED);
            }
        }

        // Each organization is filled as a one-row batch.
        simpleExcelWriter.fill(sheetName, Stream.of(row).collect(Collectors.toList()));
    }

}
