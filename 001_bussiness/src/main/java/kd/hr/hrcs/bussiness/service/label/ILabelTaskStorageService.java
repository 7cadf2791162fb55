/*
 * Declares the storage contract for label-task data kept in an index: id lists waiting to be
 * processed, label result rows, and queries and counts over them. The constants fix the index
 * region, the type name, the name prefixes for the result and id indexes, and the field keys that
 * each stored row carries. Each row records its split number, so the work can be divided into
 * SPLIT_CNT parts and getProcessDataList can fetch the rows for one split at a time.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.common.model.label.LabelResultInfo;

public interface ILabelTaskStorageService {
    // 索引所属区域
    String INDEX_REGIN = "hr";

    String INDEX_TYPE_NAME = "t_data";

    // 标签数据索引前缀：
    String INDEX_NAME_PRE = "hrcs_label_";
    /**
     * This prefix begins with the same text as INDEX_NAME_PRE, so any matching of index names by
     * INDEX_NAME_PRE alone will also match the id indexes.
     */
    String INDEX_NAME_ID_PRE = "hrcs_label_id_";

    String KEY_ID = "id"; // id字段
    String KEY_SPLIT_NO = "splitno"; // 生成的标签结果数据中，根据此字段能知道此条数据所属进程，sample(0,1,2,...)
    String KEY_IS_PROCESS = "isprocess"; // 此条标签数据是否已处理

    int SPLIT_CNT = 3;//分成三段(三个job)

    /**
     * 获取索引名
     */
    String getLabelIndexName();

    /**
     * 获取索引名
     */
    String getLabelIdIndexName();

    /**
     * 批量保存待处理的idList
     */
    boolean saveIdList(List<Map<String, Object>> idList, String labelNumber);

    boolean saveIdList(List<Map<String, Object>> idList, String labelNumber, int labelNum);

    /**
     * 获取待处理的id
     */
    List<Map<String, Object>> getProcessDataList(Integer splitNo, int size);

    /**
     * 批量保存标签结果数据
     */
    boolean batchSaveLabelResult(List<LabelResultInfo> labelResultList);

    /**
     * 批量保存标签结果数据
     */
    boolean batchSaveLabelResult(List<LabelResultInfo> labelResultList, String labelNumber);

    /**
     * 批量保存标签结果数据 通过标签id直接保存
     */
    boolean batchSaveLabelResultByLabel(List<Map<String, Object>> labelResultList);

    void createLabelIndex(boolean reCreate);

    /**
     * The query methods come in pairs: an overload that takes an afterObjValues array returns an
     * EsResultVo, while the others return plain lists of field maps.
     */
    List<Map<String, Object>> getResultList(String[] fields, List<QFilter> qFilters, int start, int limit);

    EsResultVo getResultList(String[] fields, List<QFilter> qFilters, int start, int limit, Object[] afterObjValues);

    List<Map<String, Object>> getResultList(String[] fields, List<QFilter> qFilters, String asc, int page, int pageSize);

    EsResultVo getResultList(String[] fields, List<QFilter> qFilters, String sortColumns, int page, int pageSize, Object[] afterObjValues);

    /**
     * The multi variants also narrow the results by a label id and a cloud entity number, on top
     * of the given filters.
     */
    List<Map<String, Object>> getMultiResultList(Long labelId, String cloudEntityNumber, String[] fields, List<QFilter> qFilters, int start, int limit);

    EsResultVo getMultiResultList(Long labelId, String cloudEntityNumber, String[] fields, List<QFilter> qFilters, int start, int limit, Object[] afterObjValues);

    List<Map<String, Object>> getMultiResultList(Long labelId, String cloudEntityNumber, String[] fields, List<QFilter> qFilters, String asc, int page, int pageSize);

    EsResultVo getMultiResultList(Long labelId, String cloudEntityNumber, String[] fields, List<QFilter> qFilters, String asc, int page, int pageSize, Object[] afterObjValues);

    List<Map<String, Object>> getAllResultList(String[] fields, List<QFilter> qFilters, String asc, int page, int pageSize);

    EsResultVo getAllResultList(String[] fields, List<QFilter> qFilters, String asc, int page, int pageSize, Object[] afterObjValues);


    /**
     * The three count methods mirror the three query families (plain, multi and all) and take the
     * same kind of filter list.
     */
    int getCount(List<QFilter> qFilters);

    int getMultiCount(Long labelId, String cloudEntityNumber, List<QFilter> qFilters);

    int getAllCount(List<QFilter> qFiltersLabel);

    void deleteIndex(String st);

    void deleteByIds(List<Object> delIds);
}
