/*
 * Turns an uploaded multipart file into an import job. In the calling thread, it resolves the
 * business type from its constant name, looks up the reader handler and stores the file, all
 * before ExcelService.startJob receives a task. That task builds an ExcelBook from the record's
 * ids and opens a SimpleExcelReader on the stored file over the type's sheets. It then lets the
 * handler import through a Context and passes the message rows from the returned context to
 * ExcelService.uploadResult.
 */
package com.calnelor.business.file.service;

import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelBook;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.SimpleExcelReader;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.entity.ExcelFileStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Asynchronous imports: the uploaded file is kept, recorded in an ExcelFileStore, and read by the
 * business type's handler on the import/export pool. The record then holds the result file (each
 * row with its outcome and message), the counts and the status.
 */
@Service
public class ImportFileService {

    private final ExcelService excelService;

    private final FileService fileService;

    public ImportFileService(ExcelService excelService, FileService fileService) {
        this.excelService = excelService;
        this.fileService = fileService;
    }

    public ExcelFileStore createAndSaveFile(MultipartFile file, String businessTypeName, Long userId, Long tenantId) {
        // valueOf throws IllegalArgumentException for a name that is not a constant, so an unknown
        // type fails before anything is stored.
        BusinessType businessType = ExcelConfigBusinessType.valueOf(businessTypeName);
        ExcelReaderService reader = excelService.reader(businessType);
        Long sourceFileId;
        try (InputStream in = file.getInputStream()) {
            // The original file name is stored with the file and also becomes the name on the
            // job's record.
            sourceFileId = fileService.upload(file.getOriginalFilename(), in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return excelService.startJob(businessType, file.getOriginalFilename(), sourceFileId, userId, tenantId,
                fileStore -> importFile(fileStore, businessType, reader));
    }

    private void importFile(ExcelFileStore fileStore, BusinessType businessType, ExcelReaderService reader) throws IOException {
        ExcelBook excelBook = ExcelBook.builder()
                .name(businessType.getName())
                .excelSheets(businessType.sheets())
                .sourceFileId(fileStore.getSourceFileId())
                .tenantId(fileStore.getTenantId())
                .userId(fileStore.getUserId())
                .build();
        // The stored file is found by the source id saved on the record, and its sheets are read
        // in their configured order.
        SimpleExcelReader simpleExcelReader = new SimpleExcelReader(fileService.getFile(fileStore.getSourceFileId()), excelBook.getExcelSheets());
        // The message rows are taken from the Context the handler returns, which need not be the
        // one passed in. No writer is given, because the result file is produced by uploadResult.
        Context context = reader.importExcel(new Context(businessType, excelBook, fileStore, simpleExcelReader, null));
        excelService.uploadResult(fileStore, businessType, context.getMessageRows());
    }
}
