/*
 * Builds an ExcelBook from the business type and the request parameters, then gives
 * ExcelService.startJob a task. When run, the task writes the book into a working file through the
 * type's ExcelWriteService, stores that file, and fills in the record's target file id and success
 * count. The write handler is resolved in the calling thread before the job starts.
 */
package com.calnelor.business.file.service;

import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelBook;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.entity.ExcelFileStore;

import java.io.IOException;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Asynchronous exports: recorded in an ExcelFileStore and written by the business type's handler
 * on the import/export pool. The record then holds the exported file, the row count (the one the
 * handler reports as "SUCCESS_SIZE", else the rows written) and the status.
 */
@Service
public class ExportFileService {

    private static final String SUCCESS_SIZE = "SUCCESS_SIZE";

    private final ExcelService excelService;

    private final FileService fileService;

    /**
     * Handlers read in one read-only transaction, so the entities they load can still load their
     * relations.
     */
    private final TransactionTemplate readOnlyTransaction;

    public ExportFileService(ExcelService excelService, FileService fileService, PlatformTransactionManager transactionManager) {
        this.excelService = excelService;
        this.fileService = fileService;
        this.readOnlyTransaction = new TransactionTemplate(transactionManager);
        this.readOnlyTransaction.setReadOnly(true);
    }

    /**
     * Starts the export; the owner is the current user (tenant and user 0 without one).
     */
    public ExcelFileStore asyncExcelExport(Map<String, Object> params, BusinessType businessType) {
        // Resolved here, before startJob, and captured by the task.
        ExcelWriteService writer = excelService.writer(businessType);
        ExcelBook excelBook = ExcelBook.builder()
                .name(businessType.getName())
                .excelSheets(businessType.sheets())
                .build();
        // Copies every request parameter into the book as a book parameter.
        params.forEach(excelBook::param);
        // The file is named after the type's display name plus .xlsx. An export has no source file
        // id, and the owner ids come from the book.
        return excelService.startJob(businessType, businessType.getName() + ".xlsx", null, excelBook.getUserId(), excelBook.getTenantId(),
                fileStore -> exportFile(fileStore, businessType, writer, excelBook));
    }

    private void exportFile(ExcelFileStore fileStore, BusinessType businessType, ExcelWriteService writer, ExcelBook excelBook) throws IOException {
        SimpleExcelWriter simpleExcelWriter = new SimpleExcelWriter(excelBook.getTargetPath(), excelBook.getExcelSheets());
        Context context = new Context(businessType, excelBook, fileStore, null, simpleExcelWriter);
        // Only the handler's work runs inside the transaction. Storing the file and setting the
        // count happen after it has ended.
        readOnlyTransaction.executeWithoutResult(status -> writer.write(context));
        // uploadExcel closes the writer first, so the file is complete before it is stored, and
        // then deletes the working copy.
        fileStore.setTargetFileId(fileService.uploadExcel(simpleExcelWriter, fileStore.getFileName()));
        Object successSize = simpleExcelWriter.getParam(SUCCESS_SIZE);
        // Any Number is accepted, such as the Long from Page.getTotalElements. A missing or
        // non-numeric value falls back to the writer's row count.
        fileStore.setSuccessSize(successSize instanceof Number ? ((Number) successSize).longValue() : simpleExcelWriter.getRowCount());
    }
}
