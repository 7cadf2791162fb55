/*
 * Gathers the outcome of validating a batch upload of permission role configuration. It holds
 * row-keyed error messages for the role template and for function items, plus the dimension,
 * data-range and field-permission validation objects. The five-argument constructor derives
 * errorRoleNumList, which holds five error counts in a fixed order: role, function item,
 * dimension, data range and field permission. Consumers read the counts by position, so that order
 * must be kept. The setters replace the sources but never recompute the counts.
 */
package kd.hr.hrcs.common.model.perminit;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 权限角色配置批量上传校验BO
 */
public class PermRoleInitValidateBO implements Serializable {
    private static final long serialVersionUID = -8970874628066053394L;

    /**
     * 角色模板错误信息,用于保存错误的信息，错误的行数
     * @key 错误的行数
     * @value 错误信息 ,存放错误信息
     */
    private Map<Integer, String> roleErrMsgMap;

    /**
     * 功能项校验错误的的角色行数信息
     *  <key,Map<key,value>>
     *  @key1列列名
     *  @key2 列名所在列的 对应 行数
     *  @value 错误信息
     */
    private Map<Integer, Map<Integer,String>> functionItemErrMsgMap;

    /**
     * 功能类校验错误的的角色行数信息
     */
    private DimInitValidateBO dimErrMsgBO;
    /**
     * 数据范围校验错误的的角色行数信息
     */
    private DataRangeInitValidateBO dataRangeInitValidateBO;

    /**
     * 字段权限维度校验错误的角色行数信息
     */
    private FieldPermInitValidateBO fieldPermInitValidateBO;

    /**
     * 错误角色数量列表
     */
    private List<Integer> errorRoleNumList;
    /**
     * Returns the counts built in the constructor, or whatever list was set afterwards.
     */
    public List<Integer> getErrorRoleNumList() {
        return errorRoleNumList;
    }

    /**
     * Replaces the computed counts wholesale; nothing checks that the new list keeps the five-slot
     * order.
     */
    public void setErrorRoleNumList(List<Integer> errorRoleNumList) {
        this.errorRoleNumList = errorRoleNumList;
    }

    public FieldPermInitValidateBO getFieldPermInitValidateBO() {
        return fieldPermInitValidateBO;
    }

    public void setFieldPermInitValidateBO(FieldPermInitValidateBO fieldPermInitValidateBO) {
        this.fieldPermInitValidateBO = fieldPermInitValidateBO;
    }

    public DataRangeInitValidateBO getDataRangeInitValidateBO() {
        return dataRangeInitValidateBO;
    }

    public void setDataRangeInitValidateBO(DataRangeInitValidateBO dataRangeInitValidateBO) {
        this.dataRangeInitValidateBO = dataRangeInitValidateBO;
    }

    /**
     * Every argument must be non-null because each one is dereferenced below; a null map or BO
     * throws NullPointerException.
     */
    public PermRoleInitValidateBO(Map<Integer, String> roleErrMsgMap,
                                  Map<Integer, Map<Integer, String>> functionItemErrMsgMap,
                                  DimInitValidateBO dimErrMsgBO,
                                  DataRangeInitValidateBO dataRangeInitValidateBO,
                                  FieldPermInitValidateBO fieldPermInitValidateBO) {
        this.roleErrMsgMap = roleErrMsgMap;
        this.functionItemErrMsgMap = functionItemErrMsgMap;
        this.dimErrMsgBO = dimErrMsgBO;
        this.dataRangeInitValidateBO = dataRangeInitValidateBO;
        this.fieldPermInitValidateBO = fieldPermInitValidateBO;
        // 错误数量初始化
        errorRoleNumList = Lists.newArrayListWithExpectedSize(5);
        // Slot 0: one entry per role row with an error, so it counts the rows in roleErrMsgMap.
        errorRoleNumList.add(roleErrMsgMap.size());
        // 功能项错误的行数：统计第4列中行号大于0的条目
        int functionItemErrNum = 0;
        // With an empty outer map, slot 1 stays 0 without any lookup.
        if (functionItemErrMsgMap.size() > 0) {
            // Only the inner map stored under column key 4 is counted. Errors under other column
            // keys do not add to slot 1.
            Map<Integer, String> colMsgMap = functionItemErrMsgMap.get(4);
            if (colMsgMap != null) {
                for (Map.Entry<Integer, String> entry : colMsgMap.entrySet()) {
                    // Keys of 0 or below are skipped. For example, {4: {0:"a", 2:"b", 5:"c"}}
                    // gives a count of 2.
                    if (entry.getKey() > 0) {
                        functionItemErrNum++;
                    }
                }
            }
        }
        errorRoleNumList.add(functionItemErrNum);
        // 功能类
        Set<String> dimErrMsgBOAllErrorRoleNumSet = dimErrMsgBO.getAllErrorRoleNumSet();
        // Slot 2: a null error-row set from the dimension BO counts as zero rather than failing.
        errorRoleNumList.add(dimErrMsgBOAllErrorRoleNumSet == null ? 0 : dimErrMsgBOAllErrorRoleNumSet.size());
        // 数据范围
        Set<String> dataRangeInitValidateBOAllErrorRoleNumSet = dataRangeInitValidateBO.getAllErrorRoleNumSet();
        // Slot 3: the data-range error-row set size, or 0 when that set is null.
        errorRoleNumList.add(dataRangeInitValidateBOAllErrorRoleNumSet == null ? 0 : dataRangeInitValidateBOAllErrorRoleNumSet.size());
        // 字段权限
        Set<String> fieldPermInitValidateBOAllErrorRoleNumSet = fieldPermInitValidateBO.getAllErrorRoleNumSet();
        // Slot 4: the field-permission error-row set size, or 0 when null. This completes the
        // fixed five-entry list.
        errorRoleNumList.add(fieldPermInitValidateBOAllErrorRoleNumSet == null ? 0 : fieldPermInitValidateBOAllErrorRoleNumSet.size());

    }

    public Map<Integer, String> getRoleErrMsgMap() {
        return roleErrMsgMap;
    }

    public void setRoleErrMsgMap(Map<Integer, String> roleErrMsgMap) {
        this.roleErrMsgMap = roleErrMsgMap;
    }

    public Map<Integer, Map<Integer, String>> getFunctionItemErrMsgMap() {
        return functionItemErrMsgMap;
    }

    public void setFunctionItemErrMsgMap(Map<Integer, Map<Integer, String>> functionItemErrMsgMap) {
        this.functionItemErrMsgMap = functionItemErrMsgMap;
    }

    public DimInitValidateBO getDimErrMsgBO() {
        return dimErrMsgBO;
    }

    public void setDimErrMsgBO(DimInitValidateBO dimErrMsgBO) {
        this.dimErrMsgBO = dimErrMsgBO;
    }
}
