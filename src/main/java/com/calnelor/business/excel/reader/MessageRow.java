/*
 * Collects per-row import outcomes keyed by row index and hands them to the result writer as
 * beans.
 */
package com.calnelor.business.excel.reader;

import com.alibaba.excel.annotation.ExcelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of each row of one imported sheet, in row order; it becomes that sheet of the
 * result file. Rows may be reported from several threads at once.
 */
public class MessageRow {

    public static final String SUCCESS = "成功";

    public static final String FAIL = "失败";

    @Getter
    private final String sheetName;

    /**
     * A sorted concurrent map: rows come out in ascending index whatever order threads report them
     * in, and a second report for the same index replaces the first.
     */
    private final Map<Integer, Row> rows = new ConcurrentSkipListMap<>();

    public MessageRow(String sheetName) {
        this.sheetName = sheetName;
    }

    public void success(Integer rowIndex) {
        rows.put(rowIndex, new Row(rowIndex, SUCCESS, null));
    }

    public void fail(Integer rowIndex, String message) {
        rows.put(rowIndex, new Row(rowIndex, FAIL, message));
    }

    public List<Row> getRows() {
        // A snapshot copy, so later reports do not change a list already handed to the writer.
        return new ArrayList<>(rows.values());
    }

    /**
     * The number of rows reported, without copying them as getRows() does.
     */
    public int size() {
        return rows.size();
    }

    public long failCount() {
        // Counted anew on each call by scanning every row.
        return rows.values().stream().filter(row -> FAIL.equals(row.getResult())).count();
    }

    @Getter
    @AllArgsConstructor
    public static class Row {

        @ExcelProperty("行号")
        private Integer rowIndex;

        @ExcelProperty("结果")
        private String result;

        @ExcelProperty("信息")
        private String message;
    }
}
