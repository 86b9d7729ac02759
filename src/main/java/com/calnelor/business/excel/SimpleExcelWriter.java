/*
 * Wraps an EasyExcel writer that appends rows to named sheets of one .xlsx file. Callers may fill
 * sheets in any order and from several threads, since fill, getRowCount and close are
 * synchronized; each sheet is created on its first fill that has something to title it, and
 * numbered in creation order. Values an export handler reports are kept beside the file, and close
 * must come last to finish the workbook.
 */
package com.calnelor.business.excel;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;

import java.io.Closeable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Writes an .xlsx file sheet by sheet. Each fill appends rows to the named sheet, creating it with
 * its title row on the first fill. Rows are beans (titles from their {@code @ExcelProperty}) or,
 * for sheets that declare columns, maps read by the column properties.
 */
public class SimpleExcelWriter implements Closeable {

    private final Path path;

    private final ExcelWriter excelWriter;

    private final Map<String, ExcelSheet> sheets = new HashMap<>();

    private final Map<String, WriteSheet> writeSheets = new HashMap<>();

    /**
     * A concurrent map because param and getParam are not synchronized; a null key or value throws
     * NullPointerException.
     */
    private final Map<String, Object> params = new ConcurrentHashMap<>();

    private long rowCount;

    /**
     * Written empty when nothing else was, since a workbook needs a sheet.
     */
    private final String firstSheetName;

    public SimpleExcelWriter(Path path, List<ExcelSheet> sheets) {
        this.path = path;
        this.excelWriter = EasyExcel.write(path.toFile()).build();
        sheets.forEach(sheet -> this.sheets.put(sheet.getSheetName(), sheet));
        // With no sheets declared the fallback tab is named Sheet1.
        this.firstSheetName = sheets.isEmpty() ? "Sheet1" : sheets.get(0).getSheetName();
    }

    public synchronized void fill(String sheetName, Collection<?> rows) {
        ExcelSheet sheet = sheets.get(sheetName);
        // A sheet name that was not declared is treated as a sheet of bean rows.
        Map<String, String> columns = sheet == null ? null : sheet.getColumns();
        WriteSheet writeSheet = writeSheets.get(sheetName);
        if (writeSheet == null) {
            // An empty batch, or one holding only nulls, returns here before counting, so it adds
            // nothing to rowCount.
            if (columns == null && rows.stream().noneMatch(Objects::nonNull)) {
                // Bean rows give the titles: the sheet is made once some arrive.
                return;
            }
            writeSheet = newWriteSheet(sheetName, columns, rows);
            writeSheets.put(sheetName, writeSheet);
        }
        // Every element counts once the sheet exists, null rows included.
        rowCount += rows.size();
        if (columns == null) {
            excelWriter.write(rows, writeSheet);
        } else {
            // Each map row becomes a list of cells in column order; a property missing from the
            // map gives an empty cell.
            List<List<Object>> values = rows.stream()
                    .map(row -> columns.keySet().stream().map(property -> cellValue((Map<?, ?>) row, property)).collect(Collectors.toList()))
                    .collect(Collectors.toList());
            excelWriter.write(values, writeSheet);
        }
    }

    /**
     * A value the handler reports about its export, such as "SUCCESS_SIZE".
     */
    public void param(String key, Object value) {
        params.put(key, value);
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    /**
     * The rows written so far, over all sheets.
     */
    public synchronized long getRowCount() {
        return rowCount;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public synchronized void close() {
        if (writeSheets.isEmpty()) {
            // Sheet number 0 under the first declared name, so the finished file holds at least
            // one tab even when no fill wrote anything.
            excelWriter.write(Collections.emptyList(), EasyExcel.writerSheet(0, firstSheetName).build());
        }
        // Finishing writes the workbook out to the path; no fill may follow it.
        excelWriter.finish();
    }

    private WriteSheet newWriteSheet(String sheetName, Map<String, String> columns, Collection<?> rows) {
        // Numbering by the count of sheets already made puts the tabs in the order of their first
        // fill.
        WriteSheet writeSheet = EasyExcel.writerSheet(writeSheets.size(), sheetName).build();
        if (columns != null) {
            List<List<String>> head = new ArrayList<>();
            columns.values().forEach(title -> head.add(List.of(title)));
            writeSheet.setHead(head);
        } else {
            // The class of the first non-null row sets this sheet's titles, so later batches for
            // the sheet should hold the same type.
            rows.stream().filter(Objects::nonNull).findFirst().ifPresent(row -> writeSheet.setClazz(row.getClass()));
        }
        return writeSheet;
    }

    private static Object cellValue(Map<?, ?> row, String property) {
        Object value = row.get(property);
        // Types written as they are pass through unchanged; anything else, such as an enum, is
        // written as its String.valueOf text.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Date) {
            return value;
        }
        return String.valueOf(value);
    }
}
