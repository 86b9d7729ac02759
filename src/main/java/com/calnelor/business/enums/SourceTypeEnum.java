/*
 * Names the two user sources, each with a stored integer code and a display description.
 */
package com.calnelor.business.enums;

/**
 * Where a user comes from.
 */
public enum SourceTypeEnum implements BaseEnum<Integer> {

    INTERNAL(1, "内部用户"),
    EXTERNAL(2, "外部用户");

    private final Integer sourceType;
    private final String sourceTypeDesc;

    SourceTypeEnum(Integer sourceType, String sourceTypeDesc) {
        this.sourceType = sourceType;
        this.sourceTypeDesc = sourceTypeDesc;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public String getSourceTypeDesc() {
        return sourceTypeDesc;
    }

    @Override
    public Integer getValue() {
        return sourceType;
    }
}
