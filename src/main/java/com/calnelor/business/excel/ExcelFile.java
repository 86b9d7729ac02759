/*
 * Gives Excel jobs scratch file paths of their own in the system temp folder.
 */
package com.calnelor.business.excel;

import java.nio.file.Paths;
import java.util.UUID;

/**
 * Names the working files that Excel jobs write before the file service keeps them.
 */
public final class ExcelFile {

    private ExcelFile() {
    }

    /**
     * A new .xlsx path under the system temp folder.
     */
    public static String createExcelFilePath() {
        // The random UUID keeps paths of concurrent jobs apart; only the path string is made, not
        // the file.
        return Paths.get(System.getProperty("java.io.tmpdir"), "excel-" + UUID.randomUUID() + ".xlsx").toString();
    }
}
