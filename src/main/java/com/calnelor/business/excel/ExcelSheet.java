/*
 * Describes one sheet for the readers and writers; each public constructor sets at most one of
 * data and columns and leaves the other null.
 */
package com.calnelor.business.excel;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * One sheet of an Excel business: its number and name, and for sheets whose rows are maps, the
 * columns (property to title, in order). Sheets of bean rows take their titles from the bean's
 * {@code @ExcelProperty}.
 */
@Getter
@ToString
public class ExcelSheet {

    private final Integer sheetNo;

    private final String sheetName;

    @ToString.Exclude
    private final List<?> data;

    /**
     * Column order is the map's iteration order, which the writer uses for both the titles and the
     * cell values.
     */
    private final Map<String, String> columns;

    public ExcelSheet(Integer sheetNo, String sheetName) {
        this(sheetNo, sheetName, null, null);
    }

    public ExcelSheet(Integer sheetNo, String sheetName, List<?> data) {
        this(sheetNo, sheetName, data, null);
    }

    public ExcelSheet(Integer sheetNo, String sheetName, Map<String, String> columns) {
        this(sheetNo, sheetName, null, columns);
    }

    private ExcelSheet(Integer sheetNo, String sheetName, List<?> data, Map<String, String> columns) {
        this.sheetNo = sheetNo;
        this.sheetName = sheetName;
        this.data = data;
        this.columns = columns;
    }
}
