/*
 * The import side of a business type. A caller picks the implementation whose getBusinessType
 * matches the job and passes it the job's Context. It then reads the results back from the
 * returned Context, with getSheetHeaderNumber giving each named sheet's header row count.
 */
package com.calnelor.business.service;

import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.reader.Context;

import java.util.HashMap;

/**
 * The import handler of one business type. Every bean of this type is registered by
 * getBusinessType() and receives the imports asked for that type.
 */
public interface ExcelReaderService {

    BusinessType getBusinessType();

    /**
     * Reads the uploaded file's sheets through the context's reader and leaves each sheet's row
     * results in the context.
     */
    Context importExcel(Context context);

    /**
     * The header row count of each sheet, by sheet name.
     */
    HashMap<String, Integer> getSheetHeaderNumber();
}
