/*
 * Dispatches Excel import and export work to handler beans keyed by business name, and tracks each
 * job in an ExcelFileStore record. startJob saves a processing record in its own transaction, then
 * a pool thread runs the job and saves the final status. uploadResult turns the per-sheet
 * MessageRow outcomes of an import into a result workbook plus success and fail counts.
 * batchImportCompanyPackages runs a whole company package import synchronously and ends with the
 * same result writing.
 */
package com.calnelor.business.excel;

import com.alibaba.excel.EasyExcel;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.business.excel.company.CompanyPackageExcelService;
import com.calnelor.business.excel.company.CompanyPackageImportRow;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.service.FileService;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.config.ImportExportThreadPool;
import com.calnelor.constants.ResponseCode;
import com.calnelor.entity.ExcelFileStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * The registry of the Excel handlers: every ExcelReaderService and ExcelWriteService bean, by the
 * business type it returns. Also runs the import and export jobs, keeps their ExcelFileStore
 * records and writes import result files.
 */
@Service
public class ExcelService {

    private static final Logger logger = LoggerFactory.getLogger(ExcelService.class);

    public static final int STATUS_PROCESSING = 0;

    public static final int STATUS_SUCCESS = 1;

    public static final int STATUS_FAIL = 2;

    /**
     * The longest message the record keeps.
     */
    public static final int MESSAGE_LENGTH = 2000;

    private final Map<String, ExcelReaderService> readers;

    private final Map<String, ExcelWriteService> writers;

    private final CompanyPackageExcelService companyPackageExcelService;

    private final FileService fileService;

    private final TransactionTemplate transactionTemplate;

    @PersistenceContext
    private EntityManager entityManager;

    public ExcelService(List<ExcelReaderService> readers, List<ExcelWriteService> writers,
                        CompanyPackageExcelService companyPackageExcelService, FileService fileService,
                        PlatformTransactionManager transactionManager) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two handlers that
        // return the same business name stop this bean from being created.
        this.readers = readers.stream().collect(Collectors.toMap(reader -> reader.getBusinessType().getBusinessName(), Function.identity()));
        this.writers = writers.stream().collect(Collectors.toMap(writer -> writer.getBusinessType().getBusinessName(), Function.identity()));
        this.companyPackageExcelService = companyPackageExcelService;
        this.fileService = fileService;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    public ExcelReaderService reader(BusinessType businessType) {
        ExcelReaderService reader = readers.get(businessType.getBusinessName());
        // An unsupported type throws IllegalArgumentException rather than returning null, so
        // callers need no null check.
        if (reader == null) {
            throw new IllegalArgumentException("业务类型(" + businessType.getBusinessName() + ")不支持导入");
        }
        return reader;
    }

    public ExcelWriteService writer(BusinessType businessType) {
        ExcelWriteService writer = writers.get(businessType.getBusinessName());
        // Same rule as reader: a type with no export handler throws IllegalArgumentException.
        if (writer == null) {
            throw new IllegalArgumentException("业务类型(" + businessType.getBusinessName() + ")不支持导出");
        }
        return writer;
    }

    /**
     * Saves the record in a transaction of its own and returns the saved copy.
     */
    public ExcelFileStore save(ExcelFileStore fileStore) {
        // JPA merge returns the managed copy, which may be a different instance from the argument,
        // so callers go on with the returned record, as startJob does.
        return transactionTemplate.execute(status -> entityManager.merge(fileStore));
    }

    /**
     * Records a job of the business type for the user and tenant as processing, and runs it on the
     * import/export pool with the saved record. The record is then saved as a success, or as a
     * failure with the job's message.
     */
    public ExcelFileStore startJob(BusinessType businessType, String fileName, Long sourceFileId, Long userId, Long tenantId, Job job) {
        ExcelFileStore fileStore = new ExcelFileStore();
        fileStore.setBusinessType(businessType.getBusinessName());
        fileStore.setFileName(fileName);
        fileStore.setSourceFileId(sourceFileId);
        fileStore.setUserId(userId);
        fileStore.setTenantId(tenantId);
        fileStore.setStatus(STATUS_PROCESSING);
        // Saved before the job starts so that both the job and the caller get a record that
        // already has its id.
        ExcelFileStore saved = save(fileStore);
        // The job runs asynchronously; the record returned below is the same object the pool
        // thread later updates and saves again.
        ImportExportThreadPool.get().execute(() -> {
            try {
                job.run(saved);
                saved.setStatus(STATUS_SUCCESS);
            } catch (Exception e) {
                logger.error("excel job {} ({}) failed: {}", saved.getId(), saved.getBusinessType(), e.getMessage(), e);
                saved.setStatus(STATUS_FAIL);
                // A null message falls back to the exception's toString; abbreviate caps it at
                // MESSAGE_LENGTH, so a 2500-character message is stored as its first 1997
                // characters plus "...".
                saved.setMessage(StringUtils.abbreviate(e.getMessage() == null ? e.toString() : e.getMessage(), MESSAGE_LENGTH));
            }
            // Reached after success and after any caught Exception alike, so a job that throws
            // still ends with its final status saved.
            save(saved);
        });
        return saved;
    }

    /**
     * Writes the row outcomes of each of the business type's sheets that has any (a sheet without
     * outcomes is left out) into a file named after the type ("...导入结果.xlsx"), keeps it, and sets
     * its id and the success and fail counts of all outcomes on the record.
     */
    public void uploadResult(ExcelFileStore fileStore, BusinessType businessType, Map<String, MessageRow> messageRows) throws IOException {
        // The outcome rows are beans that title their own columns.
        List<ExcelSheet> sheets = businessType.sheets().stream()
                .map(sheet -> new ExcelSheet(sheet.getSheetNo(), sheet.getSheetName()))
                .collect(Collectors.toList());
        // The result goes to a fresh temp path, and sheets are filled in the type's order, which
        // is also the order their tabs are created in.
        SimpleExcelWriter writer = new SimpleExcelWriter(Paths.get(ExcelFile.createExcelFilePath()), sheets);
        for (ExcelSheet sheet : sheets) {
            MessageRow messageRow = messageRows.get(sheet.getSheetName());
            // A sheet with no outcomes is skipped, so the writer creates no tab for it.
            if (messageRow != null) {
                writer.fill(sheet.getSheetName(), messageRow.getRows());
            }
        }
        // The id of the kept file becomes the record's target file id.
        fileStore.setTargetFileId(fileService.uploadExcel(writer, businessType.getName() + "导入结果.xlsx"));
        long total = 0;
        long failed = 0;
        // Counts cover every entry of the outcome map, even one whose sheet the type does not
        // list; 10 rows with 3 failures give 7 successes and 3 failures.
        for (MessageRow messageRow : messageRows.values()) {
            total += messageRow.size();
            failed += messageRow.failCount();
        }
        fileStore.setSuccessSize(total - failed);
        fileStore.setFailSize(failed);
    }

    /**
     * Imports the company service packages of the file's first sheet at once. The answer's result
     * is the id of the result file, which holds every row's outcome.
     */
    public ResponseEntity<Long> batchImportCompanyPackages(MultipartFile file) {
        BusinessType businessType = ExcelConfigBusinessType.COMPANY_PACKAGE_IMPORT;
        // One outcome collector for the single sheet read; every batch the listener passes on
        // reports into it.
        MessageRow messageRow = new MessageRow(CompanyPackageExcelService.SHEET_NAME);
        try (InputStream in = file.getInputStream()) {
            // The listener gets the type's batch size and hands the rows it collects to saveRows;
            // sheet() with no argument reads the first sheet.
            EasyExcel.read(in, CompanyPackageImportRow.class,
                    SimpleDataReadListener.<CompanyPackageImportRow>listener(businessType.batchSize(), rows -> companyPackageExcelService.saveRows(messageRow, rows)))
                    .sheet().doRead();
            // This record is not saved; it only carries the result file id and the counts into the
            // answer.
            ExcelFileStore result = new ExcelFileStore();
            uploadResult(result, businessType, Collections.singletonMap(messageRow.getSheetName(), messageRow));
            return new ResponseEntity<>(ResponseCode.SUCCESS, "导入完成，成功" + result.getSuccessSize() + "条，失败" + result.getFailSize() + "条", result.getTargetFileId());
        } catch (IOException e) {
            // Failures to read the upload or to write the result are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The work of a job on its saved record.
     */
    @FunctionalInterface
    public interface Job {

        /**
         * May throw any Exception; startJob turns it into the record's failure status and message.
         */
        void run(ExcelFileStore fileStore) throws Exception;
    }
}
