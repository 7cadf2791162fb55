/*
 * Carries the query scope and trigger conditions of a warning scene back to a caller. It holds the
 * fields that may be queried or calculated, the common and base conditions, operator lists keyed
 * by string, and how the conditions are combined. It is a mutable holder with plain accessors;
 * only equals and hashCode add logic. Those two look only at the base conditions and the combining
 * logic, so two results that differ in fields, operators, method or status still count as equal.
 */
package kd.hr.hrcs.common.model.earlywarn.vo;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnFilterLogicExprBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 查询范围和触发条件返回值
 */
public class WarnBaseConditionReturnVo implements Serializable {

    private static final long serialVersionUID = -3390251906695170344L;

    private String method;
    /**
     * The lists start as Collections.emptyList(), which is immutable, so a caller must replace a
     * list through its setter rather than add to the default one.
     */
    private List<WarnQueryFieldBo> queryFieldBos = Collections.emptyList();
    private List<WarnCalFieldBo> calFieldBos = Collections.emptyList();
    private List<WarnCommonConditionBo> commonConditionBos = Collections.emptyList();
    private List<WarnBaseConditionBo> baseConditionBos = Collections.emptyList();
    /**
     * 运算符控件字典
     */
    private Map<String, List<WarnFilterOperatorVo>> operatorMap;
    /**
     * 条件是否满足
     */
    private String logicType = "0";
    private List<WarnFilterLogicExprBo> logicExpressList = Collections.emptyList();
    private String logicExpressStr = "";
    /**
     * 基础查询条件状态
     */
    private String status;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public List<WarnQueryFieldBo> getQueryFieldBos() {
        return queryFieldBos;
    }

    public void setQueryFieldBos(List<WarnQueryFieldBo> queryFieldBos) {
        this.queryFieldBos = queryFieldBos;
    }

    public List<WarnCalFieldBo> getCalFieldBos() {
        return calFieldBos;
    }

    public void setCalFieldBos(List<WarnCalFieldBo> calFieldBos) {
        this.calFieldBos = calFieldBos;
    }

    public List<WarnCommonConditionBo> getCommonConditionBos() {
        return commonConditionBos;
    }

    public void setCommonConditionBos(List<WarnCommonConditionBo> commonConditionBos) {
        this.commonConditionBos = commonConditionBos;
    }

    public List<WarnBaseConditionBo> getBaseConditionBos() {
        // Only this getter turns a null list into an empty one; the other getters return whatever
        // the setter stored, including null.
        if (null == baseConditionBos) {
            return Collections.emptyList();
        }
        return baseConditionBos;
    }

    public void setBaseConditionBos(List<WarnBaseConditionBo> baseConditionBos) {
        this.baseConditionBos = baseConditionBos;
    }

    public Map<String, List<WarnFilterOperatorVo>> getOperatorMap() {
        return operatorMap;
    }

    public void setOperatorMap(Map<String, List<WarnFilterOperatorVo>> operatorMap) {
        this.operatorMap = operatorMap;
    }

    public String getLogicType() {
        return logicType;
    }

    public void setLogicType(String logicType) {
        this.logicType = logicType;
    }

    public List<WarnFilterLogicExprBo> getLogicExpressList() {
        return logicExpressList;
    }

    public void setLogicExpressList(List<WarnFilterLogicExprBo> logicExpressList) {
        this.logicExpressList = logicExpressList;
    }

    public String getLogicExpressStr() {
        return logicExpressStr;
    }

    public void setLogicExpressStr(String logicExpressStr) {
        this.logicExpressStr = logicExpressStr;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false without a separate check.
        if (!(obj instanceof WarnBaseConditionReturnVo)) {
            return false;
        }
        WarnBaseConditionReturnVo compareObj = (WarnBaseConditionReturnVo) obj;
        // Compares fields by calling equals on this object's values, which relies on
        // baseConditionBos, logicType, logicExpressList and logicExpressStr being non-null here.
        // List equality also depends on element order and on the element types' own equals.
        if (!this.baseConditionBos.equals(compareObj.baseConditionBos)) {
            return false;
        }
        if (!this.logicType.equals(compareObj.logicType)) {
            return false;
        }
        if (!this.logicExpressList.equals(compareObj.logicExpressList)) {
            return false;
        }
        return this.logicExpressStr.equals(compareObj.logicExpressStr);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hashes; for
        // example, two results that differ only in status hash alike.
        return Objects.hash(baseConditionBos, logicType, logicExpressList, logicExpressStr);
    }
}
