/*
 * Buffers parsed rows and passes them to one consumer in lists of at most batchSize. invoke stamps
 * and validates each row, and onException turns a cell-conversion failure into a failed row; both
 * go through add, which hands the list on once it is full. doAfterAllAnalysed hands on whatever is
 * left. The consumer therefore receives every row, passed or failed, and never receives an empty
 * list.
 */
package com.calnelor.business.excel.reader;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelDataConvertException;
import com.calnelor.business.excel.DataRow;
import com.calnelor.utils.excel.ExcelUtils;
import com.calnelor.utils.excel.exception.ImportException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.validation.Validation;
import javax.validation.Validator;

/**
 * Collects the rows of a sheet and hands them on in batches of the business type's batch size.
 * Each row gets its Excel row number and is validated with its javax.validation constraints; a
 * row that breaks one, or whose cell cannot be converted, is handed on with validatedStatus false
 * and the reason in validatedMessage.
 */
public class SimpleDataReadListener<T extends DataRow> extends AnalysisEventListener<T> {

    /**
     * Built once and shared by all listeners, since a javax.validation Validator can be used from
     * several threads.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    private final int batchSize;

    private final Consumer<List<T>> consumer;

    /**
     * This list is replaced after each hand-off rather than cleared, so a list the consumer keeps
     * is not changed afterwards.
     */
    private List<T> rows = new ArrayList<>();

    private SimpleDataReadListener(int batchSize, Consumer<List<T>> consumer) {
        this.batchSize = batchSize;
        this.consumer = consumer;
    }

    public static <T extends DataRow> SimpleDataReadListener<T> listener(Context context, Consumer<List<T>> consumer) {
        return listener(context.getBusinessType().batchSize(), consumer);
    }

    public static <T extends DataRow> SimpleDataReadListener<T> listener(int batchSize, Consumer<List<T>> consumer) {
        return new SimpleDataReadListener<>(batchSize, consumer);
    }

    @Override
    public void invoke(T row, AnalysisContext context) {
        // EasyExcel counts rows from 0, so adding 1 gives the row number shown in Excel; for
        // example, index 4 becomes row 5.
        row.setRowIndex(context.readRowHolder().getRowIndex() + 1);
        try {
            // Throws ImportException with the broken constraint's message. Any other exception
            // thrown here propagates out of invoke.
            ExcelUtils.checkField(row, VALIDATOR);
            row.setValidatedStatus(true);
        } catch (ImportException e) {
            row.setValidatedStatus(false);
            row.setValidatedMessage(e.getMessage());
        }
        add(row);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onException(Exception exception, AnalysisContext context) throws Exception {
        // Only conversion failures become result rows. Any other exception is rethrown and ends
        // the read.
        if (!(exception instanceof ExcelDataConvertException)) {
            throw exception;
        }
        ExcelDataConvertException convertException = (ExcelDataConvertException) exception;
        // A new, empty instance of the sheet's head class carries the failure. It needs an
        // accessible no-argument constructor, or newInstance throws.
        T row = (T) context.readSheetHolder().getClazz().getDeclaredConstructor().newInstance();
        row.setRowIndex(convertException.getRowIndex() + 1);
        row.setValidatedStatus(false);
        // The column index is 0-based as well, so a bad value in the first column is reported as
        // column 1.
        row.setValidatedMessage("第" + (convertException.getColumnIndex() + 1) + "列格式不正确");
        add(row);
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        // The call is skipped when the row count was an exact multiple of batchSize, because add
        // has already handed everything on. For example, 2000 rows with batchSize 1000 give two
        // calls, not three.
        if (!rows.isEmpty()) {
            consumer.accept(rows);
            rows = new ArrayList<>();
        }
    }

    private void add(T row) {
        rows.add(row);
        // With batchSize 1000, the 1000th row triggers the hand-off. With a batchSize of 0 or
        // less, every row is handed on alone.
        if (rows.size() >= batchSize) {
            consumer.accept(rows);
            rows = new ArrayList<>();
        }
    }
}
