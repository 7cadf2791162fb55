/*
 * Holds, for one part of a message, the variables found there in three lists: all of them,
 * ordinary fields, and system parameters tied to the receiver. Each list is null until its setter
 * runs.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message;

import java.util.List;

/**
 * 消息某一部分(标题、正文、表格、结尾)中的变量按类型归类：
 * 全部变量、普通字段变量、与接收人相关的系统参数变量
 */
public class MsgFieldsTypes {

    /** 该部分解析出的全部变量 */
    private List<String> allFields;

    /** 普通字段变量(如 #name) */
    private List<String> commonFields;

    /** 与接收人相关的系统参数变量(如 @receivername) */
    private List<String> sysParamWithUser;

    public List<String> getAllFields() {
        return allFields;
    }

    /**
     * Stores the list passed in, not a copy, so later changes made to that list show through the
     * getter.
     */
    public void setAllFields(List<String> allFields) {
        this.allFields = allFields;
    }

    public List<String> getCommonFields() {
        return commonFields;
    }

    public void setCommonFields(List<String> commonFields) {
        this.commonFields = commonFields;
    }

    public List<String> getSysParamWithUser() {
        return sysParamWithUser;
    }

    public void setSysParamWithUser(List<String> sysParamWithUser) {
        this.sysParamWithUser = sysParamWithUser;
    }
}
