/*
 * Handles the company service package business type both as an import reader and as an export
 * writer. An import reads each sheet into batches of CompanyPackageImportRow, and saveRows
 * resolves each row's tenant and package codes, asks the company service to bind those packages to
 * the row's tax number in that tenant, and records each row's outcome in the sheet's MessageRow.
 * An export fills only the company package sheet with the rows the company service returns for the
 * requested companies and tenants.
 */
package com.calnelor.business.excel.company;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.business.company.service.CompanyServicePackageService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.ServicePackage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Import and export of the company service packages (COMPANY_PACKAGE_IMPORT): each row binds the
 * service packages of the listed codes (separated by commas) to the company of that tax number in
 * that tenant.
 */
@Service
public class CompanyPackageExcelService implements ExcelReaderService, ExcelWriteService {

    public static final String SHEET_NAME = "公司服务包";

    /**
     * Header row per sheet name; the company package sheet has its titles on row 1.
     */
    private static final HashMap<String, Integer> HEADER_ROW_NUMBER = new HashMap<>(1);

    static {
        HEADER_ROW_NUMBER.put(SHEET_NAME, 1);
    }

    private final CompanyServicePackageService companyServicePackageService;

    private final ServicePackageService servicePackageService;

    private final TenantDao tenantDao;

    public CompanyPackageExcelService(CompanyServicePackageService companyServicePackageService,
                                      ServicePackageService servicePackageService, TenantDao tenantDao) {
        this.companyServicePackageService = companyServicePackageService;
        this.servicePackageService = servicePackageService;
        this.tenantDao = tenantDao;
    }

    @Override
    public BusinessType getBusinessType() {
        // ExcelService registers this bean as both a reader and a writer under this type's
        // business name.
        return ExcelConfigBusinessType.COMPANY_PACKAGE_IMPORT;
    }

    @Override
    public Context importExcel(Context context) {
        for (ExcelSheet sheet : context.getExcelBook().getExcelSheets()) {
            MessageRow messageRow = new MessageRow(sheet.getSheetName());
            // A sheet that is not in the header map is read with header row 1 as well.
            Integer headerRow = getSheetHeaderNumber().getOrDefault(sheet.getSheetName(), 1);
            // The listener gets the job context and passes each batch to saveRows with this
            // sheet's collector.
            context.getSimpleExcelReader().read(CompanyPackageImportRow.class,
                    SimpleDataReadListener.<CompanyPackageImportRow>listener(context, rows -> saveRows(messageRow, rows)), headerRow);
            // Keyed by sheet name so the result file can match the outcomes to their sheet; a
            // repeated name replaces the earlier entry.
            context.messageRow(sheet.getSheetName(), messageRow);
        }
        return context;
    }

    @Override
    public HashMap<String, Integer> getSheetHeaderNumber() {
        return HEADER_ROW_NUMBER;
    }

    /**
     * Binds each valid row and records every row's outcome.
     */
    public void saveRows(MessageRow messageRow, List<CompanyPackageImportRow> rows) {
        for (CompanyPackageImportRow row : rows) {
            // A row marked invalid fails with its validation message and is not looked up.
            if (!row.getValidatedStatus()) {
                messageRow.fail(row.getRowIndex(), row.getValidatedMessage());
                continue;
            }
            Long tenantId = tenantDao.findTenantIdByTenantCode(row.getTenantCode());
            // An unknown tenant code fails the row before any package lookup.
            if (tenantId == null) {
                messageRow.fail(row.getRowIndex(), "租户代码【" + row.getTenantCode() + "】不存在");
                continue;
            }
            try {
                // A set, so two codes that lead to the same package bind it once.
                Set<Long> packageIds = new HashSet<>();
                // StringUtils.split drops empty tokens, so "A,,B" looks up only A and B; each code
                // is trimmed before the lookup.
                for (String packageCode : StringUtils.split(row.getPackageCodes(), ',')) {
                    ServicePackage servicePackage = servicePackageService.findByServicePackageCode(packageCode.trim())
                            .orElseThrow(() -> new IllegalArgumentException("产品服务包代码【" + packageCode.trim() + "】不存在"));
                    packageIds.add(servicePackage.getServicePackageId());
                }
                CompanyModel.Request.BindTaxNumAndPackage bindPackage = new CompanyModel.Request.BindTaxNumAndPackage();
                bindPackage.setTaxNum(row.getTaxNum());
                bindPackage.setPackageIds(packageIds);
                companyServicePackageService.bindCompanyAndPackage(tenantId, bindPackage);
                messageRow.success(row.getRowIndex());
            } catch (RuntimeException e) {
                messageRow.fail(row.getRowIndex(), e.getMessage());
            }
        }
    }

    @Override
    public void write(Context context) {
        // P_QUERY must be given: a missing parameter comes back null and the next line throws
        // NullPointerException.
        CompanyServiceRelModel.Request.CompanyPackageExport export = context.getParam("P_QUERY", CompanyServiceRelModel.Request.CompanyPackageExport.class);
        for (String sheetName : export.getSheets()) {
            // Requested sheet names other than the company package sheet are ignored, and listing
            // it twice appends its rows twice.
            if (SHEET_NAME.equals(sheetName)) {
                context.getSimpleExcelWriter().fill(sheetName, companyServicePackageService.getExportData(export.getCompanyIds(), export.getTenantIds()));
            }
        }
    }
}
