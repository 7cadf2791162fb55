/*
 * Holds one selected dimension value: the raw value, flags for "all", "include subordinates",
 * "administrative org includes subordinates" and "empty item", plus overtime classification ids, a
 * structure project id, a value type and a dynamic condition id. Instances are built through one
 * of three constructors or the no-arg one plus setters. Equality and hashing use only seven of the
 * ten fields, so otClassify, selfOtClassify and empty are ignored when values are deduplicated in
 * sets or maps.
 */
package kd.hr.hrcs.common.model;

import java.util.Objects;

/**
 * 维度值
 */
public class DimValue {

    private boolean isAll;
    private String dimVal;
    private boolean containsSub;
    private boolean adminContainsSub;
    private Long otClassify;
    private Long structProjectId;
    private Long selfOtClassify;
    private boolean empty;
    private String valType;
    private Long dynaCondId;

    /**
     * Leaves every boolean false and every reference field null until setters are called.
     */
    public DimValue() {
    }

    /**
     * @param isAll       是否所有
     * @param dimVal      维度值
     * @param containsSub 是否包含下级
     * @param empty       是否空项
     */
    public DimValue(boolean isAll, String dimVal, boolean containsSub, boolean empty) {
        // adminContainsSub stays false and otClassify, selfOtClassify, structProjectId, valType
        // and dynaCondId stay null with this constructor.
        this.isAll = isAll;
        this.dimVal = dimVal;
        this.containsSub = containsSub;
        this.empty = empty;
    }

    /**
     * @param isAll            是否所有
     * @param dimVal           维度值
     * @param containsSub      已选项是否包括下级
     * @param adminContainsSub 行政组织是否包括下级
     * @param otClassify       加班分类
     * @param empty            是否为空项
     */
    public DimValue(boolean isAll, String dimVal, boolean containsSub, boolean adminContainsSub, Long otClassify, boolean empty) {
        this.isAll = isAll;
        this.dimVal = dimVal;
        this.containsSub = containsSub;
        this.adminContainsSub = adminContainsSub;
        this.otClassify = otClassify;
        this.empty = empty;
    }

    public Long getSelfOtClassify() {
        return selfOtClassify;
    }

    public void setSelfOtClassify(Long selfOtClassify) {
        this.selfOtClassify = selfOtClassify;
    }

    /**
     *
     * @param isAll 是否所有
     */
    public DimValue(boolean isAll) {
        // Only isAll is set, so dimVal is null; Objects.equals treats two null values as equal, so
        // new DimValue(true) equals another new DimValue(true).
        this.isAll = isAll;
    }

    public boolean isAll() {
        return isAll;
    }

    /**
     * isAll takes part in hashCode, so changing it on an instance already inside a HashSet or
     * HashMap key leaves it in the wrong bucket.
     */
    public void setAll(boolean all) {
        isAll = all;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public Long getOtClassify() {
        return otClassify;
    }

    public void setOtClassify(Long otClassify) {
        this.otClassify = otClassify;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    public boolean isAdminContainsSub() {
        return adminContainsSub;
    }

    public void setAdminContainsSub(boolean adminContainsSub) {
        this.adminContainsSub = adminContainsSub;
    }

    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    public Long getDynaCondId() {
        return dynaCondId;
    }

    public void setDynaCondId(Long dynaCondId) {
        this.dynaCondId = dynaCondId;
    }



    /**
     * 去重比较时，仅用于显示的属性不参与比较
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact runtime classes, so an instance of a subclass is never equal to a plain
        // DimValue even when all fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DimValue dimValue = (DimValue) o;
        // For example, (true, "A", false, false) built with otClassify 1L equals the same values
        // built with otClassify 2L, because otClassify is not compared.
        return this.isAll == dimValue.isAll &&
                this.containsSub == dimValue.containsSub &&
                Objects.equals(this.dimVal, dimValue.dimVal) &&
                this.adminContainsSub == dimValue.adminContainsSub &&
                Objects.equals(this.structProjectId, dimValue.structProjectId) &&
                Objects.equals(this.valType, dimValue.valType) &&
                Objects.equals(this.dynaCondId, dimValue.dynaCondId);
    }


    /**
     * 去重比较时，仅用于显示的属性不参与计算
     */
    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal instances get equal hashes;
        // a field added to one list must be added to the other.
        return Objects.hash(this.isAll, this.dimVal, this.containsSub, this.adminContainsSub,
                this.structProjectId, this.valType, this.dynaCondId);
    }



    @Override
    public String toString() {
        // Unlike equals, prints all ten fields, including those that do not affect equality.
        return "DimValue{" +
                "isAll=" + isAll +
                ", dimVal='" + dimVal + '\'' +
                ", containsSub=" + containsSub +
                ", adminContainsSub=" + adminContainsSub +
                ", otClassify=" + otClassify +
                ", selfOtClassify=" + selfOtClassify +
                ", structProjectId=" + structProjectId +
                ", empty=" + empty +
                ", valType=" + valType +
                ", dynaCondId=" + dynaCondId +
                '}';
    }
}
