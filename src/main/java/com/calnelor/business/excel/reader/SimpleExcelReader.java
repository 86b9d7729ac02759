/*
 * Opens the stored file afresh for every read and parses exactly one sheet into the given
 * listener, moving a cursor forward over the configured sheet list. A handler for a book with
 * several sheets must call read once per sheet, in the list's order, passing the head class that
 * sheet needs.
 */
package com.calnelor.business.excel.reader;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.alibaba.excel.read.listener.ReadListener;
import com.calnelor.business.excel.ExcelSheet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the sheets of an uploaded file. Each read takes the next sheet of the book, in the order
 * of the book's sheet list, which is the order the import handlers loop over; a sheet is found by
 * its name, or by its number when it has no name.
 */
public class SimpleExcelReader {

    private final Path source;

    private final List<ExcelSheet> sheets;

    /**
     * Index in sheets of the sheet the next read will parse. It only moves forward, and read is
     * synchronized, so two calls never take the same sheet.
     */
    private int nextSheet;

    public SimpleExcelReader(Path source, List<ExcelSheet> sheets) {
        this.source = source;
        this.sheets = sheets;
    }

    public synchronized <T> void read(Class<T> head, ReadListener<T> listener, Integer headRowNumber) {
        // A read past the last configured sheet fails rather than reading a sheet again.
        if (nextSheet >= sheets.size()) {
            throw new IllegalStateException("no sheet left to read in " + source.getFileName());
        }
        ExcelSheet sheet = sheets.get(nextSheet++);
        // doRead runs synchronously, so the stream is closed only after the listener has seen the
        // whole sheet.
        try (InputStream in = Files.newInputStream(source)) {
            // EasyExcel takes the first headRowNumber rows as the header and does not pass them to
            // the listener.
            ExcelReaderBuilder builder = EasyExcel.read(in, head, listener).headRowNumber(headRowNumber);
            if (StringUtils.isNotBlank(sheet.getSheetName())) {
                builder.sheet(sheet.getSheetName()).doRead();
            } else {
                builder.sheet(sheet.getSheetNo()).doRead();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
