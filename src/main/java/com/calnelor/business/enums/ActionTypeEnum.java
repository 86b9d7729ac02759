/*
 * Lists the kinds of change an operation can record; each constant pairs a Chinese label, stored
 * in actionCode, with a short camel-case identifier, stored in actionType.
 */
package com.calnelor.business.enums;

/**
 * 动作类型
 */
public enum ActionTypeEnum {

    /**
     * 绑定
     */
    BIND("绑定", "bind"),
    /**
     * 解绑定
     */
    UNBIND("解绑", "unBind"),
    /**
     * 新建
     */
    ADD("新建", "add"),
    /**
     * 修改
     */
    MODIFY("修改", "modify"),
    /**
     * 更新
     */
    UPDATE("更新", "update"),
    /**
     * 删除
     */
    DELETE("删除", "delete");
    private String actionCode;
    private String actionType;

    ActionTypeEnum(String actionCode, String actionType) {
        this.actionCode = actionCode;
        this.actionType = actionType;
    }

    public String getActionCode() {
        return actionCode;
    }

    /**
     * Enum constants are single shared instances, so a setter here changes the value for every
     * user of that constant in the JVM.
     */
    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }
}
