/*
 * Wraps a single map from a sub-entity entry id to the list of cell row objects for that entry.
 */
package kd.hr.hrcs.common.model.label;

import java.util.List;
import java.util.Map;

/**
 * 存储模板子表子实体格式信息
 */
public class LabelExcelMulFieldBo {

    /**
     * 子表单元格对象集合
     * entryId ++ 单元格数据
     */
    private Map<Object, List<LabelExcelMulFieldRowBo>> rowBoMap;

    /**
     * Keys are plain Objects, so lookups rely on the key type's equals; a Long id and a String
     * with the same digits are different keys.
     */
    public LabelExcelMulFieldBo(Map<Object, List<LabelExcelMulFieldRowBo>> rowBoMap) {
        this.rowBoMap = rowBoMap;
    }

    public Map<Object, List<LabelExcelMulFieldRowBo>> getRowBoMap() {
        return rowBoMap;
    }

    public void setRowBoMap(Map<Object, List<LabelExcelMulFieldRowBo>> rowBoMap) {
        this.rowBoMap = rowBoMap;
    }
}
