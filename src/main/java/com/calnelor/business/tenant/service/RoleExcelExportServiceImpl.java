/*
 * Writes role data to an Excel export. It reads the P_QUERY parameter as an export request, then
 * fills each listed sheet for the file's tenant with rows from RoleService: either the
 * role-to-function sheet or the role authorization sheet.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.RoleModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;

import org.springframework.stereotype.Service;

@Service
public class RoleExcelExportServiceImpl implements ExcelWriteService {

    private final RoleService roleService;

    public RoleExcelExportServiceImpl(RoleService roleService) {
        this.roleService = roleService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.ROLE_EXCEL_FILE;
    }

    @Override
    public void write(Context context) {
        RoleModel.Request.Export query = context.getParam("P_QUERY", RoleModel.Request.Export.class);

        Long tenantId = context.getFileDTO().getTenantId();

        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        // Sheet names matching neither fixed title are skipped without error.
        for (String sheetName : query.getSheets()) {
            if("角色功能对照表".equals(sheetName)){
                simpleExcelWriter.fill(sheetName, roleService.findRolesResourcesetRel(tenantId, query));
            }
            if("角色授权列表".equals(sheetName)){
                simpleExcelWriter.fill(sheetName, roleService.findRolesRelAccount(tenantId, query));
            }
        }
    }

}
