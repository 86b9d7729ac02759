/*
 * Immutable settings of one Excel business type, built through the Lombok builder; any field the
 * builder leaves unset stays null.
 */
package com.calnelor.business.excel;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * What an Excel business type is made of: its display name, import batch size, templates and
 * sheets.
 */
@Getter
@Builder
public class BusinessAttribute {

    private final String name;

    private final Integer batchSize;

    private final String exportTemplateFile;

    private final String importTemplateFile;

    private final List<ExcelSheet> sheets;
}
