/*
 * A checked exception carrying the reasons a row was refused; ["a","b"] becomes the message "a;b",
 * and an empty list gives an empty message.
 */
package com.calnelor.utils.excel.exception;

import java.util.List;

/**
 * A row of an Excel import was refused; the message joins the reasons with ";".
 */
public class ImportException extends Exception {

    public ImportException(List<String> messages) {
        super(String.join(";", messages));
    }
}
