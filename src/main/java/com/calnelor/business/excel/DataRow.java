/*
 * Base class for a parsed Excel row, carrying its row number and the outcome of validation next to
 * the mapped cell fields of subclasses. @ExcelIgnore keeps these three fields out of EasyExcel's
 * column mapping, so they are never read from or written to a sheet column.
 */
package com.calnelor.business.excel;

import com.alibaba.excel.annotation.ExcelIgnore;

import java.io.Serializable;

/**
 * 数据行
 */
public class DataRow implements Serializable {
    /**
     * 行号
     */
    @ExcelIgnore
    protected Integer rowIndex;

    /**
     * 校验状态
     */
    @ExcelIgnore
    protected Boolean validatedStatus;

    /**
     * 校验指示
     */
    @ExcelIgnore
    protected String validatedMessage;

    public void setRowIndex(final Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setValidatedStatus(final Boolean validatedStatus) {
        this.validatedStatus = validatedStatus;
    }

    public void setValidatedMessage(final String validatedMessage) {
        this.validatedMessage = validatedMessage;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public Boolean getValidatedStatus() {
        return validatedStatus;
    }

    public String getValidatedMessage() {
        return validatedMessage;
    }

    @Override
    public String toString() {
        // Prints only these base fields; subclass fields appear only if a subclass overrides this
        // method.
        return "DataRow(rowIndex=" + this.getRowIndex() + ", validatedStatus=" + this.getValidatedStatus() + ", validatedMessage=" + this.getValidatedMessage() + ")";
    }
}
