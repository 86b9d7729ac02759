package com.calnelor.business.file.service;

import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelBook;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleExcelReader;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.config.ImportExportThreadPool;
import com.calnelor.entity.ExcelFileStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Asynchronous imports: the uploaded file is kept, recorded in an ExcelFileStore, and read by the
 * business type's handler on the import/export pool. The record then holds the result file (each
 * row with its outcome and message), the counts and the status.
 */
@Service
public class ImportFileService {

    private static final Logger logger = LoggerFactory.getLogger(ImportFileService.class);

    private final ExcelService excelService;

    private final FileService fileService;

    public ImportFileService(ExcelService excelService, FileService fileService) {
        this.excelService = excelService;
        this.fileService = fileService;
    }

    public ExcelFileStore createAndSaveFile(MultipartFile file, String businessTypeName, Long userId, Long tenantId) {
        BusinessType businessType = ExcelConfigBusinessType.valueOf(businessTypeName);
        ExcelReaderService reader = excelService.reader(businessType);
        Long sourceFileId;
        try (InputStream in = file.getInputStream()) {
            sourceFileId = fileService.upload(file.getOriginalFilename(), in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ExcelFileStore fileStore = new ExcelFileStore();
        fileStore.setBusinessType(businessTypeName);
        fileStore.setFileName(file.getOriginalFilename());
        fileStore.setSourceFileId(sourceFileId);
        fileStore.setUserId(userId);
        fileStore.setTenantId(tenantId);
        fileStore.setStatus(ExcelService.STATUS_PROCESSING);
        ExcelFileStore saved = excelService.save(fileStore);
        ImportExportThreadPool.get().execute(ImportExportThreadPool.withCurrentUser(() -> importFile(saved, businessType, reader)));
        return saved;
    }

    private void importFile(ExcelFileStore fileStore, BusinessType businessType, ExcelReaderService reader) {
        try {
            ExcelBook excelBook = ExcelBook.builder()
                    .name(businessType.getName())
                    .excelSheets(businessType.sheets())
                    .sourceFileId(fileStore.getSourceFileId())
                    .tenantId(fileStore.getTenantId())
                    .userId(fileStore.getUserId())
                    .build();
            SimpleExcelReader simpleExcelReader = new SimpleExcelReader(fileService.getFile(fileStore.getSourceFileId()), excelBook.getExcelSheets());
            Context context = reader.importExcel(new Context(businessType, excelBook, fileStore, simpleExcelReader, null));

            fileStore.setTargetFileId(excelService.uploadResult(businessType.getName() + "导入结果.xlsx", excelBook.getExcelSheets(), context.getMessageRows()));
            long total = 0;
            long failed = 0;
            for (MessageRow messageRow : context.getMessageRows().values()) {
                total += messageRow.getRows().size();
                failed += messageRow.failCount();
            }
            fileStore.setSuccessSize(total - failed);
            fileStore.setFailSize(failed);
            fileStore.setStatus(ExcelService.STATUS_SUCCESS);
        } catch (Exception e) {
            logger.error("import {} failed: {}", fileStore.getId(), e.getMessage(), e);
            fileStore.setStatus(ExcelService.STATUS_FAIL);
            fileStore.setMessage(StringUtils.abbreviate(e.getMessage() == null ? e.toString() : e.getMessage(), ExcelService.MESSAGE_LENGTH));
        }
        excelService.save(fileStore);
    }
}
