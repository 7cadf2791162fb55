/*
 * Bundles every input needed to fill cells of one table row: the per-index sub-entity layouts, the
 * row number, the row's data keyed by field, a date format, and maps and sets of field and entity
 * keys. The only constructor takes all twelve values, so each field is assigned at creation,
 * possibly to null, and can be replaced later through setters. Every collection is held by
 * reference, so changes made by the caller after construction are visible through this object and
 * vice versa.
 */
package kd.hr.hrcs.common.model.label;

import java.util.Map;
import java.util.Set;

import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;

/**
 * 处理单元格参数
 */
public class LabelDataMulFieldParam {


    /**
     * 子表子实体信息
     * 1：内容构造器使用(由于内容构造器可能有间隔行，行宽与表格的行索引不匹配)
     * 2：表格数值替换使用
     */
    private Map<Integer, Map<String, LabelExcelMulFieldBo>> mulFieldMap;
    /**
     * Row number of the row being processed; it has a setter, so it can change after construction.
     */
    private int rowNum;
    /**
     * 表格行数据
     */
    private Map<String, Object> dataMap;
    /**
     * 日期格式
     */
    private String dateFormat;
    /**
     * 关联表
     */
    private Map<String, Set<String>> relFieldMap;

    /**
     * 主表及单一子表字段情况
     * Key : 父键
     */
    private Map<String, Set<String>> mainEntryFieldMap;

    /**
     * KEY:数据唯一键(模型下拉以NUMBER为主)
     * VALUE:模型ID+字段NUMBER
     */
    private Map<String, String> idKeyMap;

    /**
     * 复杂字段存储必要信息：子表实体NUMBER+子表实体ID
     */
    private Map<String, Set<String>> relEntryFieldMap;

    /**
     * Set of entity keys; held by reference like the other collections.
     */
    private Set<String> relEntityKeySet;

    /**
     * Tree nodes keyed by a string, using the FieldTreeNode type from the shared hbp model.
     */
    private Map<String, FieldTreeNode> fieldTreeNodeMap;

    private Set<String> entryKeySet;

    private Set<String> relEntryKeySet;


    public Set<String> getRelEntryKeySet() {
        return relEntryKeySet;
    }

    public void setRelEntryKeySet(Set<String> relEntryKeySet) {
        this.relEntryKeySet = relEntryKeySet;
    }

    public Set<String> getRelEntityKeySet() {
        return relEntityKeySet;
    }

    public void setRelEntityKeySet(Set<String> relEntityKeySet) {
        this.relEntityKeySet = relEntityKeySet;
    }

    public Map<String, FieldTreeNode> getFieldTreeNodeMap() {
        return fieldTreeNodeMap;
    }

    public void setFieldTreeNodeMap(Map<String, FieldTreeNode> fieldTreeNodeMap) {
        this.fieldTreeNodeMap = fieldTreeNodeMap;
    }

    public Set<String> getEntryKeySet() {
        return entryKeySet;
    }

    public void setEntryKeySet(Set<String> entryKeySet) {
        this.entryKeySet = entryKeySet;
    }

    /**
     * Parameters follow field declaration order; several neighbours share a type (relFieldMap and
     * mainEntryFieldMap are both Map<String, Set<String>>, and relEntityKeySet, entryKeySet and
     * relEntryKeySet are all Set<String>), so swapping two of them still compiles and silently
     * mixes up their meanings.
     */
    public LabelDataMulFieldParam(Map<Integer, Map<String, LabelExcelMulFieldBo>> mulFieldMap, int rowNum, Map<String, Object> dataMap
            , String dateFormat, Map<String, Set<String>> relFieldMap, Map<String, Set<String>> mainEntryFieldMap
            , Map<String, String> idKeyMap, Map<String, Set<String>> relEntryFieldMap, Set<String> relEntityKeySet
            , Map<String, FieldTreeNode> fieldTreeNodeMap, Set<String> entryKeySet, Set<String> relEntryKeySet) {
        this.mulFieldMap = mulFieldMap;
        this.rowNum = rowNum;
        this.dataMap = dataMap;
        this.dateFormat = dateFormat;
        this.relFieldMap = relFieldMap;
        this.mainEntryFieldMap = mainEntryFieldMap;
        this.idKeyMap = idKeyMap;
        this.relEntryFieldMap = relEntryFieldMap;
        this.relEntityKeySet = relEntityKeySet;
        this.fieldTreeNodeMap = fieldTreeNodeMap;
        this.entryKeySet = entryKeySet;
        this.relEntryKeySet = relEntryKeySet;
    }


    /**
     * Returns the stored map itself, so edits through the result change this object's layout data.
     */
    public Map<Integer, Map<String, LabelExcelMulFieldBo>> getMulFieldMap() {
        return mulFieldMap;
    }

    public void setMulFieldMap(Map<Integer, Map<String, LabelExcelMulFieldBo>> mulFieldMap) {
        this.mulFieldMap = mulFieldMap;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Map<String, Set<String>> getRelFieldMap() {
        return relFieldMap;
    }

    public void setRelFieldMap(Map<String, Set<String>> relFieldMap) {
        this.relFieldMap = relFieldMap;
    }

    public Map<String, Set<String>> getMainEntryFieldMap() {
        return mainEntryFieldMap;
    }

    public void setMainEntryFieldMap(Map<String, Set<String>> mainEntryFieldMap) {
        this.mainEntryFieldMap = mainEntryFieldMap;
    }

    public Map<String, String> getIdKeyMap() {
        return idKeyMap;
    }

    public void setIdKeyMap(Map<String, String> idKeyMap) {
        this.idKeyMap = idKeyMap;
    }

    public Map<String, Set<String>> getRelEntryFieldMap() {
        return relEntryFieldMap;
    }

    public void setRelEntryFieldMap(Map<String, Set<String>> relEntryFieldMap) {
        this.relEntryFieldMap = relEntryFieldMap;
    }
}
