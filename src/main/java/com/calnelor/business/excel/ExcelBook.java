/*
 * Holds what one Excel import or export job needs: where the template (source) file lives, where
 * the generated (target) file goes, the sheets to write, messages, ids of stored source and target
 * files, the owning tenant and user, a debug flag and free-form params. Instances come from
 * Builder, which collects sheets, messages and params, then build() fills a missing tenant and
 * user from the current UserInfoHolder context and defaults the extension and paths. Afterwards
 * getSourcePath() and getTargetPath() combine the name, path and extension fields into file paths,
 * and a caller can attach a failure with setException for later reporting.
 */
package com.calnelor.business.excel;

import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelBook {

    /**
     * Used only by getParam to log a failed cast.
     */
    private static final Logger log = LoggerFactory.getLogger(ExcelBook.class);
    /**
     * 导入名称
     */
    private String name;
    /**
     * 模板文件的扩展, 默认是 .xlsx
     */
    private String fileNameExt;
    /**
     * 模板文件的名称, 若文件名称已带有扩展名，则扩展名为准
     */
    private String sourceFileName;
    /**
     * 模板文件的路径
     */
    private String sourceFilePath;
    /**
     * 打包文件的名称, 打包文件的扩展名为 .xlsx
     */
    private String targetFileName;
    /**
     * 打包文件的路径
     */
    private String targetFilePath;

    /**
     * 导出的sheet
     */
    private List<ExcelSheet> excelSheets;

    /**
     * 文件输出信息
     */
    private Map<String, String> messages;

    /**
     * Id of the stored generated file; build() leaves it null unless the builder set it.
     */
    private Long targetFileId;

    private Long sourceFileId;

    /**
     * Not set by the builder; a caller stores a failure here with setException so it travels with
     * the book.
     */
    private Exception exception;

    private Long tenantId;

    private Long userId;

    private Boolean debug;

    /**
     * Free-form values passed along with the job and read back with getParam.
     */
    private Map<String, Object> params;

    /**
     * The lists and maps are stored by reference. Later changes through the builder's collections
     * or the getters affect this book. params starts as a new map holding the builder's params.
     */
    protected ExcelBook(String fileNameExt, String templateFileName, String templatePath, String fileName, String filePath, List<ExcelSheet> excelSheets, Map<String, String> messages, Long fileId, Long tenantId, Long userId, Boolean debug, String name, Long sourceFileId, Map<String, Object> params) {

        this.fileNameExt = fileNameExt;
        this.sourceFileName = templateFileName;
        this.sourceFilePath = templatePath;
        this.targetFileName = fileName;
        this.targetFilePath = filePath;
        this.excelSheets = excelSheets;
        this.messages = messages;
        this.targetFileId = fileId;
        this.userId = userId;
        this.tenantId = tenantId;
        this.debug = debug;
        this.name = name;
        this.params = new HashMap<String, Object>(params);
        this.sourceFileId = sourceFileId;
    }

    /**
     * The constructor is protected, so outside this package and its subclasses the builder is the
     * way to create a book.
     */
    public static ExcelBook.Builder builder() {
        return new ExcelBook.Builder();
    }

    /**
     * Writes into the book's own params map, which after build() is separate from the builder's
     * map.
     */
    public void param(String key, Object obj) {
        params.put(key, obj);
    }


    public static class Builder {

        private String fileNameExt;
        private String sourceFileName;
        private String sourceFilePath;
        private String targetFileName;
        private String targetFilePath;
        private List<ExcelSheet> excelSheets;
        private Map<String, String> messages;
        private Long targetFileId;

        private Long tenantId;

        private Long userId;

        private Long sourceFileId;

        /**
         * Among the scalar builder fields only debug starts with a value; the others stay null
         * until set or until build() fills them.
         */
        private Boolean debug = Boolean.FALSE;

        private Map<String, Object> params;

        private String name;

        /**
         * The collections are created up front so the add-style methods never meet a null list or
         * map; the numbers are only initial capacities.
         */
        protected Builder() {
            messages = new HashMap<String, String>(6);
            excelSheets = new ArrayList<ExcelSheet>(3);
            params = new HashMap<String, Object>(6);
        }

        /**
         * Returns void, unlike the other builder methods, so it cannot be chained.
         */
        public void param(String key, Object obj) {
            params.put(key, obj);
        }

        public ExcelBook.Builder tenantId(Long tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public ExcelBook.Builder userId(Long userId) {
            this.userId = userId;
            return this;
        }

        /**
         * Appends to the sheets already added instead of replacing them; a null list makes
         * ArrayList.addAll throw NullPointerException.
         */
        public ExcelBook.Builder excelSheets(List<ExcelSheet> excelSheets) {
            this.excelSheets.addAll(excelSheets);
            return this;
        }

        public ExcelBook.Builder excelSheet(ExcelSheet excelSheet) {

            this.excelSheets.add(excelSheet);
            return this;
        }

        public ExcelBook.Builder excelSheet(Integer sheetNo, String sheetName) {

            ExcelSheet excelSheet = new ExcelSheet(sheetNo, sheetName);

            this.excelSheets.add(excelSheet);
            return this;
        }

        public ExcelBook.Builder excelSheet(Integer sheetNo, String sheetName, List<?> data) {

            ExcelSheet excelSheet = new ExcelSheet(sheetNo, sheetName, data);

            this.excelSheets.add(excelSheet);
            return this;
        }


        /**
         * Sets the target (generated) file name, not the template name; a name not ending in .xlsx
         * gets fileNameExt appended by getTargetPath().
         */
        public ExcelBook.Builder fileName(String fileName) {

            this.targetFileName = fileName;
            return this;
        }

        public ExcelBook.Builder filePath(String filePath) {

            this.targetFilePath = filePath;
            return this;
        }

        /**
         * 模板文件的路径
         *
         * @param sourceFilePath
         * @return
         */
        public ExcelBook.Builder sourcePath(String sourceFilePath) {

            this.sourceFilePath = sourceFilePath;
            return this;
        }

        /**
         * 模板文件的名称
         *
         * @param sourceFileName
         * @return
         */
        public ExcelBook.Builder sourceFileName(String sourceFileName) {

            this.sourceFileName = sourceFileName;
            return this;
        }

        /**
         * A repeated key replaces the earlier message.
         */
        public ExcelBook.Builder message(String key, String content) {
            this.messages.put(key, content);
            return this;
        }

        public ExcelBook.Builder targetFileId(Long targetFileId) {
            this.targetFileId = targetFileId;
            return this;
        }

        public ExcelBook.Builder sourceFileId(Long sourceFileId) {
            this.sourceFileId = sourceFileId;
            return this;
        }
        public ExcelBook.Builder fileNameExt(String fileNameExt) {
            this.fileNameExt = fileNameExt;
            return this;
        }

        public ExcelBook.Builder debug(Boolean debug) {
            this.debug = debug;
            return this;
        }

        public ExcelBook.Builder name(String name) {
            this.name = name;
            return this;
        }


        /**
         * Fills defaults before constructing: tenant and user from the current user context or 0,
         * extension .xlsx, both paths the empty string, and a generated target name.
         * sourceFileName, name and both file ids are passed through as set, possibly null.
         */
        public ExcelBook build() {

            // Only null is replaced; an explicitly set value, including 0, is kept, and 0 is also
            // what a missing user context produces.
            if (tenantId == null) {
                if(null != UserInfoHolder.get()){
                    tenantId = UserInfoHolder.get().getTenantId();
                }else{
                    tenantId = 0L;
                }
            }

            if (userId == null) {
                if(null != UserInfoHolder.get()){
                    userId = UserInfoHolder.get().getId();
                }else{
                    userId = 0L;
                }
            }

            // Blank means null, empty or whitespace only, so an extension made of spaces is
            // replaced as well.
            if (StringUtils.isBlank(fileNameExt)) {
                fileNameExt = ".xlsx";
            }

            // The empty string makes Paths.get resolve the file name relative to the working
            // directory, e.g. Paths.get("", "a.xlsx") gives a.xlsx.
            if (StringUtils.isBlank(sourceFilePath)) {
                sourceFilePath = "";
            }

            if (StringUtils.isBlank(targetFilePath)) {
                targetFilePath = "";
            }

            // Whatever ExcelFile.createExcelFilePath() returns becomes the name, which
            // getTargetPath() later joins to targetFilePath.
            if (StringUtils.isBlank(targetFileName)) {
                targetFileName = ExcelFile.createExcelFilePath();
            }

            return new ExcelBook(
                    this.fileNameExt,
                    this.sourceFileName,
                    this.sourceFilePath,
                    this.targetFileName,
                    this.targetFilePath,
                    this.excelSheets,
                    this.messages,
                    this.targetFileId,
                    this.tenantId,
                    this.userId,
                    this.debug,
                    this.name,
                    this.sourceFileId,
                    this.params
            );
        }
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Returns null both when the key is absent and when it maps to null. The cast to T is
     * unchecked and erased, so a value of the wrong type is not caught here; the
     * ClassCastException appears where the caller uses the result as T.
     */
    public <T> T getParam(String key) {
        if (params.containsKey(key)) {
            try {
                return (T) params.get(key);
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * 模板文件的绝对路径
     *
     * @return
     */
    public Path getSourcePath() {

        // Only a literal .xlsx suffix counts as already having an extension: with path /tpl and
        // extension .xlsx, names role and role.xlsx both give /tpl/role.xlsx, while role.xls gives
        // /tpl/role.xls.xlsx. A null name skips this branch and is concatenated as the text null.
        if (StringUtils.isNotBlank(sourceFileName) &&
                sourceFileName.endsWith(".xlsx")) {

            return Paths.get(sourceFilePath, sourceFileName);
        } else if (StringUtils.isBlank(fileNameExt)) {
            // This getter writes the default extension back into the field when it was cleared
            // through setFileNameExt after build().
            fileNameExt = ".xlsx";
        }

        return Paths.get(sourceFilePath, sourceFileName + fileNameExt);
    }

    /**
     * 下载文件的绝对路径
     *
     * @return
     */
    public Path getTargetPath() {

        // A blank name yields a path from ExcelFile.createExcelFilePath() that is not stored and
        // ignores targetFilePath and fileNameExt, so each such call asks for a new path again.
        if (StringUtils.isBlank(targetFileName)) {
            return Paths.get(ExcelFile.createExcelFilePath());

        } else if (StringUtils.isNotBlank(targetFileName) &&
                targetFileName.endsWith(".xlsx")) {

            return Paths.get(targetFilePath, targetFileName);
        } else if (StringUtils.isBlank(fileNameExt)) {
            fileNameExt = ".xlsx";
        }
        return Paths.get(targetFilePath, targetFileName + fileNameExt);
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setFileNameExt(final String fileNameExt) {
        this.fileNameExt = fileNameExt;
    }

    public void setSourceFileName(final String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public void setSourceFilePath(final String sourceFilePath) {
        this.sourceFilePath = sourceFilePath;
    }

    public void setTargetFileName(final String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public void setTargetFilePath(final String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    /**
     * Replaces the list reference; the builder's list no longer affects this book afterwards.
     */
    public void setExcelSheets(final List<ExcelSheet> excelSheets) {
        this.excelSheets = excelSheets;
    }

    public void setMessages(final Map<String, String> messages) {
        this.messages = messages;
    }

    public void setTargetFileId(final Long targetFileId) {
        this.targetFileId = targetFileId;
    }

    public void setSourceFileId(final Long sourceFileId) {
        this.sourceFileId = sourceFileId;
    }

    public void setTenantId(final Long tenantId) {
        this.tenantId = tenantId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public void setDebug(final Boolean debug) {
        this.debug = debug;
    }

    /**
     * Replaces the map wholesale; later param() calls write into the map passed here.
     */
    public void setParams(final Map<String, Object> params) {
        this.params = params;
    }

    public String getName() {
        return this.name;
    }

    public String getFileNameExt() {
        return this.fileNameExt;
    }

    public String getSourceFileName() {
        return this.sourceFileName;
    }

    public String getSourceFilePath() {
        return this.sourceFilePath;
    }

    public String getTargetFileName() {
        return this.targetFileName;
    }

    public String getTargetFilePath() {
        return this.targetFilePath;
    }

    public List<ExcelSheet> getExcelSheets() {
        return this.excelSheets;
    }

    public Map<String, String> getMessages() {
        return this.messages;
    }

    public Long getTargetFileId() {
        return this.targetFileId;
    }

    public Long getSourceFileId() {
        return this.sourceFileId;
    }

    public Exception getException() {
        return this.exception;
    }

    public Long getTenantId() {
        return this.tenantId;
    }

    public Long getUserId() {
        return this.userId;
    }

    public Boolean getDebug() {
        return this.debug;
    }

    public Map<String, Object> getParams() {
        return this.params;
    }

    /**
     * Prints the exception through its own toString and every param value, so a large param makes
     * the output large.
     */
    @Override
    public String toString() {
        return "ExcelBook(name=" + this.getName() + ", fileNameExt=" + this.getFileNameExt() + ", sourceFileName=" + this.getSourceFileName() + ", sourceFilePath=" + this.getSourceFilePath() + ", targetFileName=" + this.getTargetFileName()+
         ", targetFilePath=" + this.getTargetFilePath() + ", excelSheets=" + this.getExcelSheets() + ", messages=" + this.getMessages() + ", targetFileId=" + this.getTargetFileId() +
                ", sourceFileId=" + this.getSourceFileId() + ", exception=" + this.getException() + ", tenantId=" + this.getTenantId() + ", userId=" + this.getUserId() +
                ", debug=" + this.getDebug() + ", params=" + this.getParams() + ")";
    }
}
