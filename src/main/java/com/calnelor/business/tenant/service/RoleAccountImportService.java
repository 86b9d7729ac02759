/*
 * Imports a sheet of role-to-account bindings. For each sheet in the workbook, importExcel reads
 * RoleAccountImportDto rows from the configured header row and hands row lists to saveData.
 * saveData processes the rows in async batches, waits for the result, and stores per-row success
 * or failure in the context under the sheet name.
 */
package com.calnelor.business.tenant.service;

import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.fastjson.JSON;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.tenant.dto.RoleAccountImportDto;
import com.calnelor.utils.BatchUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RoleAccountImportService implements ExcelReaderService {

    public static final String ACTION_BIND = "绑定";
    public static final String ACTION_UNBIND = "解绑";
    public static final List<String> ACTION_LISTS = Arrays.asList(ACTION_BIND, ACTION_UNBIND);

    private final static Logger logger = LoggerFactory.getLogger(RoleAccountImportService.class);

    @Resource
    private UserService userService;

    /**
     * Maps sheet name to header row number; the only entry and the fallback in importExcel are
     * both 2, so every sheet is read with header row 2.
     */
    private static final HashMap<String, Integer> HEADER_ROW_NUMBER = new HashMap<>(1);

    static {
        HEADER_ROW_NUMBER.put("批量角色授权账号", 2);
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.ROLE_BIND_ACCOUNT_IMPORT;
    }

    @Override
    public Context importExcel(Context context) {

        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (ExcelSheet sheet : sheets) {
            MessageRow messageRows = new MessageRow(sheet.getSheetName());
            Integer headerRow = getSheetHeaderNumber().get(sheet.getSheetName());
            if (headerRow == null) {
                headerRow = 2;
            }
            // Each sheet gets its own MessageRow, captured by the listener's callback, so results
            // from different sheets stay apart.
            AnalysisEventListener<RoleAccountImportDto> excelDataListener = SimpleDataReadListener.listener(context,rows -> saveData(messageRows, context, rows));
            context.getSimpleExcelReader().read(RoleAccountImportDto.class, excelDataListener, headerRow);
        }
        return context;
    }

    public void saveData(MessageRow messageRows,Context context,List<RoleAccountImportDto> list) {

        logger.info("list:{}", JSON.toJSONString(list));

        try {
            // get() waits on the result of doBatchAsync before the rows are recorded in the
            // context; the same MessageRow instance is passed to every sublist.
            BatchUtils.doBatchAsync(list, sublist->{
                batchAsyncSaveData(messageRows, context, sublist);
            }).get();
        } catch (InterruptedException | ExecutionException exception) {
            // Interruption and batch failures are both rethrown as IllegalArgumentException
            // carrying the original message.
            logger.error("error async batch save data {} ", exception.getMessage());
            throw new IllegalArgumentException(exception.getMessage());
        }

        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    private void batchAsyncSaveData(MessageRow messageRows, Context context,List<RoleAccountImportDto> list){
        for (RoleAccountImportDto e : list) {
            logger.info("e:{}", JSON.toJSONString(e));
            // Rows that failed validation are marked failed with their validation message and
            // never reach userService.
            if(!e.getValidatedStatus()){
                messageRows.fail(e.getRowIndex(),e.getValidatedMessage());
                continue;
            }
            String msg = userService.bindRoleAccountRel(e,context.getFileDTO().getTenantId());
            // A non-blank message from bindRoleAccountRel marks the row failed; a blank or null
            // message counts as success.
            if(StringUtils.isNoneBlank(msg)){
                messageRows.fail(e.getRowIndex(),msg);
                continue;
            }
            messageRows.success(e.getRowIndex());
        }
    }

    @Override
    public HashMap<String, Integer> getSheetHeaderNumber() {
        return HEADER_ROW_NUMBER;
    }
}
