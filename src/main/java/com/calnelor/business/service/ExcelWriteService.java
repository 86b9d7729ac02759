/*
 * The export side of a business type. The implementation whose getBusinessType matches the job
 * receives the job's Context and writes into it; it returns nothing, so all output travels through
 * that context.
 */
package com.calnelor.business.service;

import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.reader.Context;

/**
 * The export handler of one business type. Every bean of this type is registered by
 * getBusinessType() and receives the exports asked for that type.
 */
public interface ExcelWriteService {

    BusinessType getBusinessType();

    /**
     * Fills the context's writer with the rows the job's parameters ask for.
     */
    void write(Context context);
}
