/*
 * Defines each Excel business type through a BusinessAttribute: a display name, a batch size for
 * read listeners, an export template file and an ordered list of sheets. SimpleExcelReader walks
 * that sheet list, and exports receive it as the book's sheets, so the ExcelSheet entries must be
 * in the order the type's handler reads or writes them. Every type built here uses a batch of
 * 1000. COMPANY_UPDATE_CONFIG takes its whole attribute from CompanyUpdateConfigExcel.
 */
package com.calnelor.business.excel.writer;

import com.calnelor.business.company.service.CompanyUpdateConfigExcel;
import com.calnelor.business.enums.FileTemplateEnum;
import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.company.CompanyPackageExcelService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Excel business types. An import or export names one, and its handler (the
 * ExcelReaderService or ExcelWriteService bean whose getBusinessType() returns it) does the work.
 * getBusinessName() is the constant's name, getName() the display name.
 */
public enum ExcelConfigBusinessType implements BusinessType {

    /**
     * A single sheet, number 0, whose name comes from CompanyPackageExcelService.
     */
    COMPANY_PACKAGE_IMPORT(BusinessAttribute.builder()
            .name(FileTemplateEnum.Template.COMPANY_SERVICE_TEMPLATE.message())
            .batchSize(ExcelConfigBusinessType.BATCH_SIZE)
            .exportTemplateFile(FileTemplateEnum.Template.COMPANY_SERVICE_TEMPLATE.fileName())
            .sheets(List.of(new ExcelSheet(0, CompanyPackageExcelService.SHEET_NAME)))
            .build()),

    /**
     * Only the first of the two sheets has a column map, keyed by the property names from
     * orgColumns.
     */
    ORG_IMPORT(BusinessAttribute.builder()
            .name("组织")
            .batchSize(ExcelConfigBusinessType.BATCH_SIZE)
            .exportTemplateFile(FileTemplateEnum.Template.ORG_EXCEL_TEMPLATE.fileName())
            .sheets(List.of(new ExcelSheet(0, "组织", ExcelConfigBusinessType.orgColumns()), new ExcelSheet(1, "公司")))
            .build()),

    ROLE_EXCEL_FILE(BusinessAttribute.builder()
            .name("角色")
            .batchSize(ExcelConfigBusinessType.BATCH_SIZE)
            .exportTemplateFile(FileTemplateEnum.BatchImportTemplate.BATCH_IMPORT_ROLE_TEMPLATE.fileName())
            .sheets(List.of(new ExcelSheet(0, "角色功能对照表"), new ExcelSheet(1, "角色授权列表")))
            .build()),

    ROLE_BIND_ACCOUNT_IMPORT(BusinessAttribute.builder()
            .name(FileTemplateEnum.Template.ROLE_ACCOUNT_IMPORT_TEMPLATE.message())
            .batchSize(ExcelConfigBusinessType.BATCH_SIZE)
            .exportTemplateFile(CompanyUpdateConfigExcel.EXPORT_TEMPLATE_FILE_NAME)
            .sheets(List.of(new ExcelSheet(0, "批量角色授权账号")))
            .build()),

    /**
     * Seven sheets, numbered 0 to 6. An import reads them in this order with one
     * SimpleExcelReader.read call each, and the user export is given all their names.
     */
    USER_IMPORT(BusinessAttribute.builder()
            .name("人员")
            .batchSize(ExcelConfigBusinessType.BATCH_SIZE)
            .exportTemplateFile(FileTemplateEnum.BatchImportTemplate.BATCH_IMPORT_USER_TEMPLATE.fileName())
            .sheets(List.of(new ExcelSheet(0, "人员基本信息"), new ExcelSheet(1, "人员和发票类型"),
                    new ExcelSheet(2, "人员和税控设备"), new ExcelSheet(3, "人员和税控终端"),
                    new ExcelSheet(4, "人员和组织关系"), new ExcelSheet(5, "人员和角色"),
                    new ExcelSheet(6, "人员和扩展字段")))
            .build()),

    COMPANY_UPDATE_CONFIG(CompanyUpdateConfigExcel.ATTRIBUTE);

    /**
     * The constants above use the qualified name because an enum's constants are initialised
     * before its other static fields, and a simple-name reference there would be an illegal
     * forward reference. Since this is a compile-time constant, its value is inlined and already
     * 1000 at that point.
     */
    private static final int BATCH_SIZE = 1000;

    private final BusinessAttribute attribute;

    ExcelConfigBusinessType(BusinessAttribute attribute) {
        this.attribute = attribute;
    }

    @Override
    public String getBusinessName() {
        // Returns the constant's name, so ExcelConfigBusinessType.valueOf(getBusinessName()) gives
        // back the same type. ImportFileService resolves the name it receives in the same way.
        return name();
    }

    @Override
    public String getName() {
        return attribute.getName();
    }

    @Override
    public Integer batchSize() {
        return attribute.getBatchSize();
    }

    @Override
    public String getExportTemplateFile() {
        return attribute.getExportTemplateFile();
    }

    @Override
    public List<ExcelSheet> sheets() {
        return attribute.getSheets();
    }

    /**
     * The org sheet's rows are maps, so it names its columns.
     */
    private static Map<String, String> orgColumns() {
        // A LinkedHashMap keeps the columns in the order they are put, from orgCode through
        // authSwitch.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("orgCode", "组织代码");
        columns.put("orgName", "组织名称");
        columns.put("orgDesc", "组织描述");
        columns.put("orgType", "组织类型");
        columns.put("parentCode", "上级组织代码");
        columns.put("companyName", "公司名称");
        columns.put("taxNum", "公司税号");
        columns.put("companyCode", "公司代码");
        columns.put("companyNos", "公司编号");
        columns.put("status", "状态");
        columns.put("authSwitch", "终端开关");
        return columns;
    }
}
