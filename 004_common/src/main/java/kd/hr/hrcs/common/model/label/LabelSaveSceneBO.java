/*
 * Pairs two maps of identical shape, rows to delete and rows to insert, each keyed by a Long id
 * and holding lists of column-to-value maps.
 */
package kd.hr.hrcs.common.model.label;

import java.util.List;
import java.util.Map;

/**
 * 保存清单的时候用于存储清单表和组织关系映射表参数信息
 */
public class LabelSaveSceneBO {

    /**
     * 需要删除的参数
     * ID-数据
     */
    private Map<Long, List<Map<String, Object>>> delParamMap;

    /**
     * 需要插入的参数
     * ID-数据
     */
    private Map<Long, List<Map<String, Object>>> addParamMap;

    public Map<Long, List<Map<String, Object>>> getDelParamMap() {
        return delParamMap;
    }

    public void setDelParamMap(Map<Long, List<Map<String, Object>>> delParamMap) {
        this.delParamMap = delParamMap;
    }

    public Map<Long, List<Map<String, Object>>> getAddParamMap() {
        return addParamMap;
    }

    public void setAddParamMap(Map<Long, List<Map<String, Object>>> addParamMap) {
        this.addParamMap = addParamMap;
    }


    /**
     * Both parameters have the same type, so passing them as add then delete still compiles and
     * would swap deletes with inserts.
     */
    public LabelSaveSceneBO(Map<Long, List<Map<String, Object>>> delParamMap, Map<Long, List<Map<String, Object>>> addParamMap) {
        this.delParamMap = delParamMap;
        this.addParamMap = addParamMap;
    }
}
