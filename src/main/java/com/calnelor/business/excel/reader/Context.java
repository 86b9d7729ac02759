/*
 * Carries everything one import or export handler needs through its run. Whoever runs the job
 * builds it with either a reader or a writer; handlers take the book and its parameters from it,
 * and an import leaves each sheet's MessageRow in messageRows for the result file.
 */
package com.calnelor.business.excel.reader;

import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelBook;
import com.calnelor.business.excel.ExcelConfig;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.entity.ExcelFileStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * One import or export job as its handler sees it: the business type, the book (sheets, owner and
 * parameters), the file record, the reader of the uploaded file or the writer of the export, and
 * the per-sheet results of an import.
 */
@Getter
public class Context {

    private final BusinessType businessType;

    private final ExcelBook excelBook;

    private final ExcelFileStore fileDTO;

    /**
     * Set for imports only.
     */
    private final SimpleExcelReader simpleExcelReader;

    /**
     * Set for exports only.
     */
    private final SimpleExcelWriter simpleExcelWriter;

    /**
     * Synchronized and insertion-ordered, so sheets may report from several threads and the
     * results keep the order they were added in.
     */
    private final Map<String, MessageRow> messageRows = Collections.synchronizedMap(new LinkedHashMap<>());

    public Context(BusinessType businessType, ExcelBook excelBook, ExcelFileStore fileDTO,
                   SimpleExcelReader simpleExcelReader, SimpleExcelWriter simpleExcelWriter) {
        this.businessType = businessType;
        this.excelBook = excelBook;
        this.fileDTO = fileDTO;
        this.simpleExcelReader = simpleExcelReader;
        this.simpleExcelWriter = simpleExcelWriter;
    }

    /**
     * A parameter of the job (such as "P_QUERY"), or null when it was not given.
     */
    public <T> T getParam(String key, Class<T> type) {
        // Class.cast lets null through but throws ClassCastException when the stored value is of
        // another type.
        return type.cast(excelBook.getParam(key));
    }

    /**
     * The most pages an export handler writes, from excel.export.limit.max.size.
     */
    public Integer getMaxPageSize() {
        // Each call asks ExcelConfig; the limit is not stored in the context.
        return ExcelConfig.getLimitMaxSize();
    }

    public void messageRow(String sheetName, MessageRow messageRow) {
        messageRows.put(sheetName, messageRow);
    }
}
