/*
 * Exports users in pages of 1000, sorted by id. Each page is fetched with the query from the
 * context's P_QUERY parameter and handed to UserService.fillExcel together with the names of all
 * the book's sheets. The loop stops after the last page, or once the page number reaches the
 * context's max page size. The total count from the last page fetched is reported as SUCCESS_SIZE,
 * which ExportFileService stores in place of the written row count.
 */
package com.calnelor.business.excel.writer;

import com.calnelor.api.model.UserModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.entity.User;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * The user export (USER_IMPORT): the users that the P_QUERY query finds, page by page, into every
 * sheet of the business type through UserService.fillExcel.
 */
@Service
public class UserExcelExportService implements ExcelWriteService {

    private static final int PAGE_SIZE = 1000;

    private final UserService userService;

    public UserExcelExportService(UserService userService) {
        this.userService = userService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.USER_IMPORT;
    }

    @Override
    public void write(Context context) {
        UserModel.Request.Query query = context.getParam("P_QUERY", UserModel.Request.Query.class);
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        List<String> sheetNames = context.getExcelBook().getExcelSheets().stream().map(ExcelSheet::getSheetName).collect(Collectors.toList());
        // Sorting by id keeps page boundaries stable, so while the data does not change, no user
        // is skipped or repeated between pages.
        Pageable pageable = PageRequest.of(0, PAGE_SIZE, Sort.by("id"));
        Page<User> page;
        while (true) {
            page = userService.page(query, pageable);
            userService.fillExcel(page.getContent(), simpleExcelWriter, sheetNames);
            // Like the org export: pages 0 through maxPageSize at most.
            if (!page.hasNext() || page.getNumber() >= context.getMaxPageSize()) {
                break;
            }
            // next() keeps the page size and sort and moves to the following page number.
            pageable = pageable.next();
        }
        // This is every user the query matches, even when the page limit stopped the loop early,
        // so it can be larger than the number of rows written.
        simpleExcelWriter.param("SUCCESS_SIZE", page.getTotalElements());
    }
}
