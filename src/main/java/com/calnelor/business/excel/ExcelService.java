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

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * The registry of the Excel handlers: every ExcelReaderService and ExcelWriteService bean, by the
 * business type it returns. Also keeps the ExcelFileStore records and writes import result files.
 */
@Service
public class ExcelService {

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
        this.readers = readers.stream().collect(Collectors.toMap(reader -> reader.getBusinessType().getBusinessName(), Function.identity()));
        this.writers = writers.stream().collect(Collectors.toMap(writer -> writer.getBusinessType().getBusinessName(), Function.identity()));
        this.companyPackageExcelService = companyPackageExcelService;
        this.fileService = fileService;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    public ExcelReaderService reader(BusinessType businessType) {
        ExcelReaderService reader = readers.get(businessType.getBusinessName());
        if (reader == null) {
            throw new IllegalArgumentException("业务类型(" + businessType.getBusinessName() + ")不支持导入");
        }
        return reader;
    }

    public ExcelWriteService writer(BusinessType businessType) {
        ExcelWriteService writer = writers.get(businessType.getBusinessName());
        if (writer == null) {
            throw new IllegalArgumentException("业务类型(" + businessType.getBusinessName() + ")不支持导出");
        }
        return writer;
    }

    /**
     * Saves the record in a transaction of its own and returns the saved copy.
     */
    public ExcelFileStore save(ExcelFileStore fileStore) {
        return transactionTemplate.execute(status -> entityManager.merge(fileStore));
    }

    /**
     * Writes each sheet's row outcomes (a sheet without any stays empty) into a file and keeps it.
     */
    public Long uploadResult(String fileName, List<ExcelSheet> sheets, Map<String, MessageRow> messageRows) throws IOException {
        SimpleExcelWriter writer = new SimpleExcelWriter(Paths.get(ExcelFile.createExcelFilePath()), sheets);
        for (ExcelSheet sheet : sheets) {
            MessageRow messageRow = messageRows.getOrDefault(sheet.getSheetName(), new MessageRow(sheet.getSheetName()));
            writer.fill(sheet.getSheetName(), messageRow.getRows());
        }
        return fileService.uploadExcel(writer, fileName);
    }

    /**
     * Imports the company service packages of the file's first sheet at once. The answer's result
     * is the id of the result file, which holds every row's outcome.
     */
    public ResponseEntity<Long> batchImportCompanyPackages(MultipartFile file) {
        BusinessType businessType = ExcelConfigBusinessType.COMPANY_PACKAGE_IMPORT;
        MessageRow messageRow = new MessageRow(CompanyPackageExcelService.SHEET_NAME);
        try (InputStream in = file.getInputStream()) {
            EasyExcel.read(in, CompanyPackageImportRow.class,
                    SimpleDataReadListener.<CompanyPackageImportRow>listener(businessType.batchSize(), rows -> companyPackageExcelService.saveRows(messageRow, rows)))
                    .sheet().doRead();
            List<ExcelSheet> sheets = Collections.singletonList(new ExcelSheet(0, messageRow.getSheetName()));
            Long fileId = uploadResult(businessType.getName() + "导入结果.xlsx", sheets, Collections.singletonMap(messageRow.getSheetName(), messageRow));
            int total = messageRow.getRows().size();
            long failed = messageRow.failCount();
            return new ResponseEntity<>(ResponseCode.SUCCESS, "导入完成，成功" + (total - failed) + "条，失败" + failed + "条", fileId);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
