/*
 * Gives the Excel tests shared helpers: it builds xlsx uploads in memory with EasyExcel, reads a
 * kept file's sheet back as trimmed rows of text, and polls an asynchronous job's ExcelFileStore
 * until its status leaves processing. export joins these pieces: it acts as the fixture's user,
 * starts the export, waits on the returned record's id, and clears UserInfoHolder afterwards.
 * Every poll in awaitStore uses a new EntityManager, so each read comes from the database and not
 * from an earlier cached entity.
 */
package com.calnelor.excel;

import com.alibaba.excel.EasyExcel;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.file.service.FileService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.ServicePackage;
import com.calnelor.support.ApiTest;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Helpers of the Excel tests: workbooks to upload, the sheets of a kept file, the wait for an
 * asynchronous job's record, an export run as a user, and a service package to bind.
 */
public abstract class ExcelTest extends ApiTest {

    /**
     * Content type given to every upload that workbook builds.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Autowired
    protected FileService fileService;
    @Autowired
    protected ServicePackageService servicePackageService;
    @Autowired
    protected ExportFileService exportFileService;
    @Autowired
    protected EntityManagerFactory entityManagerFactory;

    /** A one-sheet workbook: the head rows (one list a column), then the data rows. */
    protected static MockMultipartFile workbook(String sheetName, List<List<String>> head, List<List<String>> rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // EasyExcel writes the head rows and then the data rows into the in-memory buffer; the
        // form field name "file" and the file name "upload.xlsx" are the same for every upload.
        EasyExcel.write(out).head(head).sheet(sheetName).doWrite(rows);
        return new MockMultipartFile("file", "upload.xlsx", XLSX, out.toByteArray());
    }

    /** Each column's title, as a head of one row. */
    protected static List<List<String>> titles(String... titles) {
        // Each title becomes a column whose head has one row, so titles("a", "b") gives [["a"],
        // ["b"]].
        List<List<String>> head = new ArrayList<>();
        for (String title : titles) {
            head.add(List.of(title));
        }
        return head;
    }

    /** The rows of a sheet of the kept file (the title row first), each as its cells' texts ("" for empty) up to the last filled one. */
    protected List<List<String>> sheet(Long fileId, String sheetName) {
        // headRowNumber(0) makes EasyExcel treat no row as a head, so the title row comes back as
        // the first data row; doReadSync gives each row as a map from column index to cell text.
        List<Map<Integer, String>> rows = EasyExcel.read(fileService.getFile(fileId).toFile()).sheet(sheetName).headRowNumber(0).doReadSync();
        return rows.stream().map(row -> {
            // A null cell becomes "", so a blank cell in the middle of a row keeps its place among
            // the others.
            List<String> cells = row.values().stream().map(cell -> cell == null ? "" : cell).collect(Collectors.toList());
            // Only trailing blanks are dropped: ["a", "", "b", "", ""] becomes ["a", "", "b"], and
            // a row that is all blank becomes an empty list.
            while (!cells.isEmpty() && cells.get(cells.size() - 1).isEmpty()) {
                cells.remove(cells.size() - 1);
            }
            return cells;
        }).collect(Collectors.toList());
    }

    /** The record of an asynchronous job once it is no longer processing (30 s at most). */
    protected ExcelFileStore awaitStore(Long id) throws InterruptedException {
        return await(() -> {
            // A new EntityManager starts with an empty persistence context, so the find reads the
            // status the job thread has stored rather than a copy cached by an earlier poll.
            var entityManager = entityManagerFactory.createEntityManager();
            try {
                return entityManager.find(ExcelFileStore.class, id);
            } finally {
                entityManager.close();
            }
        }, store -> store.getStatus() != ExcelService.STATUS_PROCESSING, Duration.ofSeconds(30));
    }

    /**
     * Starts the export of a business type with the query as its P_QUERY, as the fixture's user
     * (the current user of a request), and answers its record once done.
     */
    protected ExcelFileStore export(Fixture fixture, BusinessType businessType, Object query) throws InterruptedException {
        // The finally clears the user even when the export call or the 30 s wait throws, so the
        // fixture's user does not carry over into later code on this thread.
        actAs(fixture);
        try {
            // The query is passed under the key "P_QUERY", and the id of the record that
            // asyncExcelExport returns is the one polled.
            return awaitStore(exportFileService.asyncExcelExport(Map.of("P_QUERY", query), businessType).getId());
        } finally {
            UserInfoHolder.clear();
        }
    }

    /**
     * Creates a service package for app 1 with status 1. Its code is "p" plus a unique value, and
     * its name is built from that code, so repeated calls do not collide.
     */
    protected ServicePackage servicePackage() {
        ServicePackageModel.Request.Save model = new ServicePackageModel.Request.Save();
        model.setAppId(1L);
        model.setServicePackageCode("p" + unique());
        model.setServicePackageName("服务包" + model.getServicePackageCode());
        model.setStatus(1);
        return servicePackageService.create(model);
    }
}
