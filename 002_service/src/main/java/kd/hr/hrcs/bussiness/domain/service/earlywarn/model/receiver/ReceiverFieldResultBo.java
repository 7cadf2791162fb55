/*
 * Holds one result row that pairs a field alias and field id with a person id. It is a plain
 * mutable holder with no logic, so every value stays null until its setter is called.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class ReceiverFieldResultBo {
    /**
     * 字段别名
     */
    private String fieldAlias;

    /**
     * 字段id
     */
    private Long filedId;

    /**
     * 人员id
     */
    private Long userId;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public Long getFiledId() {
        return filedId;
    }

    public void setFiledId(Long filedId) {
        this.filedId = filedId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
