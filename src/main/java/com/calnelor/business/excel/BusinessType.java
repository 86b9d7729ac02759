/*
 * Describes one Excel business type: names, batch size, export template and sheets.
 */
package com.calnelor.business.excel;

import java.util.List;

public interface BusinessType {

    String getBusinessName();

    String getName();

    Integer batchSize();

    String getExportTemplateFile();

    List<ExcelSheet> sheets();
}
