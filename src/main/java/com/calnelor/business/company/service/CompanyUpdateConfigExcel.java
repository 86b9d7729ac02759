/*
 * Holds the fixed settings for the company batch-update Excel business: its name, template file
 * names, an import batch size of 1000 rows and one sheet at index 0, all bundled into ATTRIBUTE.
 */
package com.calnelor.business.company.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class CompanyUpdateConfigExcel {

  private CompanyUpdateConfigExcel() {
  }

  public static final String EXPORT_TEMPLATE_FILE_NAME = "无导出业务";
  public static final String IMPORT_TEMPLATE_FILE_NAME = "";
  public static final String SN_COMPANY_CONFIG = "公司批量修改";
  public static final String BUSINESS_NAME = "公司批量修改";
  public static final int IMPORT_BATCH_SIZE = 1000;

  /**
   * Declared before ATTRIBUTE because static fields initialise in textual order and the builder
   * reads this list.
   */
  private static final List<ExcelSheet> SHEETS = Stream.of(
      new ExcelSheet(0, SN_COMPANY_CONFIG)).collect(Collectors.toList());
  public static final BusinessAttribute ATTRIBUTE = BusinessAttribute.builder().name(BUSINESS_NAME)
      .batchSize(IMPORT_BATCH_SIZE).exportTemplateFile(EXPORT_TEMPLATE_FILE_NAME)
      .importTemplateFile(IMPORT_TEMPLATE_FILE_NAME)
      .sheets(SHEETS).build();

  /**
   * Returns the shared static list itself.
   */
  public static List<ExcelSheet> getSheets() {
    return SHEETS;
  }
}
