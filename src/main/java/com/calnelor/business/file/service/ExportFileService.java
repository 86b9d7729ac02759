package com.calnelor.business.file.service;

import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelBook;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.config.ImportExportThreadPool;
import com.calnelor.entity.ExcelFileStore;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

    private static final Logger logger = LoggerFactory.getLogger(ExportFileService.class);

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
        ExcelWriteService writer = excelService.writer(businessType);
        ExcelBook excelBook = ExcelBook.builder()
                .name(businessType.getName())
                .excelSheets(businessType.sheets())
                .build();
        params.forEach(excelBook::param);
        ExcelFileStore fileStore = new ExcelFileStore();
        fileStore.setBusinessType(businessType.getBusinessName());
        fileStore.setFileName(businessType.getName() + ".xlsx");
        fileStore.setUserId(excelBook.getUserId());
        fileStore.setTenantId(excelBook.getTenantId());
        fileStore.setStatus(ExcelService.STATUS_PROCESSING);
        ExcelFileStore saved = excelService.save(fileStore);
        ImportExportThreadPool.get().execute(ImportExportThreadPool.withCurrentUser(() -> exportFile(saved, businessType, writer, excelBook)));
        return saved;
    }

    private void exportFile(ExcelFileStore fileStore, BusinessType businessType, ExcelWriteService writer, ExcelBook excelBook) {
        try {
            SimpleExcelWriter simpleExcelWriter = new SimpleExcelWriter(excelBook.getTargetPath(), excelBook.getExcelSheets());
            Context context = new Context(businessType, excelBook, fileStore, null, simpleExcelWriter);
            readOnlyTransaction.executeWithoutResult(status -> writer.write(context));
            fileStore.setTargetFileId(fileService.uploadExcel(simpleExcelWriter, fileStore.getFileName()));
            Object successSize = simpleExcelWriter.getParam(SUCCESS_SIZE);
            fileStore.setSuccessSize(successSize instanceof Number ? ((Number) successSize).longValue() : simpleExcelWriter.getRowCount());
            fileStore.setStatus(ExcelService.STATUS_SUCCESS);
        } catch (Exception e) {
            logger.error("export {} failed: {}", fileStore.getId(), e.getMessage(), e);
            fileStore.setStatus(ExcelService.STATUS_FAIL);
            fileStore.setMessage(StringUtils.abbreviate(e.getMessage() == null ? e.toString() : e.getMessage(), ExcelService.MESSAGE_LENGTH));
        }
        excelService.save(fileStore);
    }
}
