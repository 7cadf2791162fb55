/*
 * Stores and reads label-tagging results for one policy and task in a search storage obtained from
 * EsStorageFactory. It uses two indexes named from the policy id and the task number. The label
 * index holds one document per tagged record, with nested "fields" and "labels" entries. The id
 * index holds the ids to process, each with a process flag and a split group. createLabelIndex
 * recreates both indexes and copies the previous task's results into the new label index, marked
 * as deleted. Deletion is soft (isDeleted set to 1), and reads and counts exclude such documents
 * unless a "contain deleted" or "All" variant is used.
 */
package kd.hr.hrcs.bussiness.service.label;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsStorageFactory;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.common.model.label.LabelResultEntry;
import kd.hr.hbp.common.model.label.LabelResultInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;

/**
 * 实时库存储入库服务实现类
 */
public class LabelTaskStorageService implements ILabelTaskStorageService{
    private static final Log LOGGER = LogFactory.getLog(LabelTaskStorageService.class);

    private final Long policyId;
    /**
     * Never empty after construction, because a blank value is replaced by "hand". It forms the
     * suffix of both index names.
     */
    private final String taskNumber;
    private final EsStorage esStorage;
    /**
     * Task number stored on the policy as lasttasknumber, read once at construction. It is null
     * when the policy is not found. savePreLabelResult uses it to locate the previous task's label
     * index.
     */
    private final String preTaskNumber;

    /**
     * Fields read from the previous task's label index when its results are copied. The labels.*
     * paths select the nested label entries, which batchSavePreResult copies back field by field.
     */
    private final String[] selectFields = {"labelObjectId", "policyId",
            "taskNumber","labels.labelId","createTime","lastUpdateTime","isDeleted",
            "id","topBizId","labels.labelValueId","labels.labelValueName","labels.labelBizValue",
            "labels.from", "labels.creatorId", "labels.createTime"};

    /**
     * Looks up the policy on every construction, so preTaskNumber reflects the policy as it was at
     * that moment. Later changes to the policy are not seen by this instance.
     */
    public LabelTaskStorageService(Long policyId, String taskNumber) {
        this.policyId = policyId;
        this.taskNumber = HRStringUtils.isEmpty(taskNumber) ? "hand" : taskNumber;
        this.esStorage = EsStorageFactory.getStorage("hr");
        // 获取上一次的任务编码，用于沿用上次任务结果
        DynamicObject labelPolicy = LabelPolicyServiceHelper.getPolicyDy(policyId);

        if (labelPolicy != null) {
            this.preTaskNumber = labelPolicy.getString("lasttasknumber");
        } else {
            this.preTaskNumber = null;
        }
    }

    @Override
    public String getLabelIndexName() {
        // For policy 42 and task "T1" this gives "hrcs_label_42_T1". savePreLabelResult and the
        // getMulti* methods build the same pattern inline, so the format has to change in all
        // places together.
        return "hrcs_label_" + policyId + "_" + taskNumber;
    }

    @Override
    public boolean saveIdList(List<Map<String, Object>> idList, String isProcess) {
        // Defaults to three split groups, so ids land in groups 0, 1 and 2.
        return this.saveIdList(idList, isProcess, 3);
    }

    @Override
    public boolean saveIdList(List<Map<String, Object>> idList, String isProcess, int taskSplitCount) {
        // Writes only to the id index and does not check that it exists; createLabelIndex creates
        // it. Always returns true, so failures surface only as exceptions from the storage.
        List<EsBatchValue> batchValue = buildBatchIdValue(idList, isProcess, taskSplitCount);

        esStorage.batchSave(this.getLabelIdIndexName(), "t_data", batchValue.toArray(new EsBatchValue[batchValue.size()]));

        return true;
    }

    /**
     * Turns each row into one id-index document keyed by the row's "id" value. Every row gets the
     * same isProcess flag and a split group computed from its id. A row without an "id" gets a
     * null key and split group 0.
     */
    private static List<EsBatchValue> buildBatchIdValue(List<Map<String, Object>> idList, String isProcess, int splitCount) {
        List<EsBatchValue> batchValues = new ArrayList<>(idList.size());
        for (Map<String, Object> row : idList) {
            List<EsPropertyValue> propertyValues = new ArrayList<>(2);

            propertyValues.add(new EsPropertyValue("id", row.get("id")));
            // 没执行时isprocess字段为0
            propertyValues.add(new EsPropertyValue("isprocess", isProcess));
            // 拆分id list 保存在不同分组中
            propertyValues.add(new EsPropertyValue("splitno", getSplitNumber(row.get("id"), splitCount)));

            EsBatchValue esValue = new EsBatchValue(row.get("id"), propertyValues.toArray(new EsPropertyValue[0]));
            batchValues.add(esValue);
        }

        return batchValues;
    }

    /**
     * 获取当前id的分组编号，用于按分组执行任务
     * @param pkid 当前需要保存的id
     * @param taskSplitCount 总分组数
     * @return 当前id的分组编号
     */
    private static int getSplitNumber(Object pkid, int taskSplitCount) {
        // A null id always falls into group 0. taskSplitCount must not be zero, or the remainder
        // throws ArithmeticException for every non-null id.
        if (pkid != null) {
            if (pkid instanceof Integer) {
                // Math.abs folds negative remainders into range: -7 % 3 is -1, giving group 1, and
                // 7 % 3 also gives 1. For a positive count the result always lies in
                // 0..taskSplitCount-1.
                return Math.abs((Integer)pkid % taskSplitCount);
            }
            if (pkid instanceof Long) {
                // The long remainder lies strictly between -taskSplitCount and taskSplitCount, so
                // it fits an int; it is converted through its decimal text. Example: -10L % 3 is
                // -1L, parsed to -1, giving group 1.
                return Math.abs(Integer.parseInt(String.valueOf(((Long)pkid) % taskSplitCount)));
            }

            // Other id types, such as strings, are grouped by hashCode. Equal ids of the same type
            // therefore share a group, since equal objects share a hash code.
            return Math.abs(pkid.hashCode() % taskSplitCount);
        }

        return 0;
    }

    @Override
    public List<Map<String,Object>> getProcessDataList(Integer splitNo, int pageSize) {
        // Selects the unprocessed ids of one split group: splitno must equal the given group and
        // isprocess must equal the string "0".
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("splitno", "=", splitNo));
        qFilters.add(new QFilter("isprocess", "=", "0"));

        String indexName = this.getLabelIdIndexName();

        List<EsFilterField> filters = null;
        filters = new ArrayList<>(qFilters.size());
        for (QFilter qFilter : qFilters) {
            // Only the property and value are taken from each QFilter; the operator is fixed to
            // "=".
            filters.add(new EsFilterField("", qFilter.getProperty(), "=", new Object[]{qFilter.getValue()}));
        }

        // Always reads from offset 0, so repeated calls return the same first page until the
        // isprocess value of those rows changes. Only id and splitno are returned.
        EsResultVo result = esStorage.query(indexName, "t_data", new String[]{"id", "splitno"}, filters, null, true, 0, pageSize);
        return result.getResultData();
    }

    @Override
    public boolean batchSaveLabelResult(List<LabelResultInfo> labelResultList, String from) {
        // The list is built before any index access, so an empty input list leaves storage
        // untouched.
        List<EsBatchValue> batchValue = buildBatchResultValue(labelResultList, from);

        if (batchValue.size() > 0) {
            String indexName = this.getLabelIdIndexName();
            // Checks for the id index and, when it is absent, creates it and adds the
            // lastUpdateTime date mapping. The documents themselves are written to the label
            // index.
            if (!esStorage.isIndexExist(indexName)) {
                esStorage.createIndex("hr", indexName, null);
                // 添加自定义mapping
                addMappingIndex(indexName);
            }

            esStorage.batchSave(this.getLabelIndexName(), "t_data", batchValue.toArray(new EsBatchValue[batchValue.size()]));
        }

        return true;
    }

    @Override
    public boolean batchSaveLabelResult(List<LabelResultInfo> labelResultList) {
        // Results saved through this overload carry "PAGE" as the from value on every label entry.
        return this.batchSaveLabelResult(labelResultList, "PAGE");
    }

    /**
     * Builds one label-index document per result, keyed by getId(). Numeric ids are stored as
     * strings, a null creatorId becomes an empty string, and a missing lastUpdateTime becomes the
     * current time.
     */
    private static List<EsBatchValue> buildBatchResultValue(List<LabelResultInfo> labelResultList, String from) {
        List<EsBatchValue> batchValues = new ArrayList<>(labelResultList.size());
        for (LabelResultInfo labelResultInfo : labelResultList) {
            List<EsPropertyValue> propertyValues = new ArrayList<>(10);

            propertyValues.add(new EsPropertyValue("id", String.valueOf(labelResultInfo.getId())));
            propertyValues.add(new EsPropertyValue("labelObjectId", String.valueOf(labelResultInfo.getLabelObjectId())));
            propertyValues.add(new EsPropertyValue("policyId", String.valueOf(labelResultInfo.getPolicyId())));
            propertyValues.add(new EsPropertyValue("creatorId", labelResultInfo.getCreatorId() == null ? "" : String.valueOf(labelResultInfo.getCreatorId())));

            // createTime is stored as formatted text, while lastUpdateTime is stored as a Date
            // object, the field addMappingIndex declares as a date.
            propertyValues.add(new EsPropertyValue("createTime", HRDateTimeUtils.format(labelResultInfo.getCreateTime())));
            propertyValues.add(new EsPropertyValue("lastUpdateTime", labelResultInfo.getLastUpdateTime() == null ? new Date() : labelResultInfo.getLastUpdateTime()));
            propertyValues.add(new EsPropertyValue("isDeleted", labelResultInfo.getIsDeleted()));

            EsPropertyValue fields = new EsPropertyValue("fields", EsDataType.NESTED, null);
            List<EsPropertyValue> fieldValues = new ArrayList<>(10);
            // 打标结果为空的时候不展示字段信息
            if (!(labelResultInfo.getLabelResult() == null || labelResultInfo.getLabelResult().size() <= 0)) {
                // 无需展示的字段时，则展示基础字段信息
                if (labelResultInfo.getDisplayFields() == null || labelResultInfo.getDisplayFields().size() == 0) {
                    // With no display fields, the nested "fields" entry carries only the record
                    // id, as a string.
                    fieldValues.add(new EsPropertyValue("id", String.valueOf(labelResultInfo.getId())));
                } else {
                    for (String key : labelResultInfo.getDisplayFields().keySet()) {
                        Object value = labelResultInfo.getDisplayFields().get(key);
                        // Long and Integer values are stored as strings, matching how ids are
                        // written elsewhere in the document. Other types pass through unchanged.
                        if (value instanceof Long || value instanceof Integer) {
                            value = String.valueOf(value);
                        }
                        fieldValues.add(new EsPropertyValue(key, value));
                    }
                }
            }
            // The "fields" nest always gets exactly one entry list, which is empty when the result
            // has no labels.
            fields.nests.add(fieldValues);
            propertyValues.add(fields);

            EsPropertyValue labels = new EsPropertyValue("labels", EsDataType.NESTED, null);
            // A null label result gives an empty "labels" nest. Each LabelResultEntry becomes one
            // nested entry tagged with the caller's from value.
            if (labelResultInfo.getLabelResult() != null) {
                for (LabelResultEntry label : labelResultInfo.getLabelResult()) {
                    List<EsPropertyValue> labelValues = new ArrayList<>(10);
                    labelValues.add(new EsPropertyValue("labelId", label.getLabelId()));
                    labelValues.add(new EsPropertyValue("labelValueId", label.getLabelValueId()));
                    labelValues.add(new EsPropertyValue("labelValueName", label.getLabelValueName()));
                    labelValues.add(new EsPropertyValue("labelBizValue", label.getLabelBizValue()));
                    labelValues.add(new EsPropertyValue("from", from));
                    labelValues.add(new EsPropertyValue("creatorId", label.getCreatorId() == null ? "" : String.valueOf(label.getCreatorId())));
                    // A missing entry creation time is filled with the current time, formatted the
                    // same way as the document's createTime.
                    labelValues.add(new EsPropertyValue("createTime", label.getCreateTime() == null ? HRDateTimeUtils.format(new Date()) : HRDateTimeUtils.format(label.getCreateTime())));
                    labels.nests.add(labelValues);
                }
            }
            propertyValues.add(labels);

            EsBatchValue esValue = new EsBatchValue(labelResultInfo.getId(), propertyValues.toArray(new EsPropertyValue[0]));
            batchValues.add(esValue);
        }

        return batchValues;
    }

    @Override
    public boolean batchSaveLabelResultByLabel(List<Map<String, Object>> dataList) {
        // Targets the current task's label index.
        return this.batchSaveLabelResultByLabel(getLabelIndexName(), dataList);
    }

    private boolean batchSaveLabelResultByLabel(String indexName, List<Map<String, Object>> dataList) {
        // Each document carries only id and labels, so fields such as isDeleted or lastUpdateTime
        // are not set by these writes.
        List<EsBatchValue> batchValue = buildBatchValueByDelete(dataList);
        if (batchValue.size() > 0) {
            String idIndexName = this.getLabelIdIndexName();
            // When the id index is absent it is created, and the date mapping is then added to the
            // index the documents are written to.
            if (!esStorage.isIndexExist(idIndexName)) {
                esStorage.createIndex("hr", idIndexName, null);
                // 添加自定义mapping
                addMappingIndex(indexName);
            }

            esStorage.batchSave(indexName, "t_data", batchValue.toArray(new EsBatchValue[0]));
        }
        return true;
    }

    /**
     * Expects every map to hold an "id" and a "labels" value that is a list of maps. A missing
     * labels value throws NullPointerException, and a value of another type throws
     * ClassCastException. Label values are copied as given, with no string conversion and no
     * default for a null creatorId or createTime, unlike buildBatchResultValue.
     */
    private static List<EsBatchValue> buildBatchValueByDelete(List<Map<String, Object>> dataList) {
        List<EsBatchValue> batchValues = Lists.newArrayListWithExpectedSize(dataList.size());
        for (Map<String, Object> data : dataList) {
            List<EsPropertyValue> propertyValues = Lists.newArrayListWithExpectedSize(10);

            propertyValues.add(new EsPropertyValue("id", data.get("id")));

            EsPropertyValue labels = new EsPropertyValue("labels", EsDataType.NESTED, null);
            List<Map<String, Object>> labelList = (List<Map<String, Object>>) data.get("labels");
            for (Map<String, Object> label : labelList) {
                List<EsPropertyValue> labelValues = Lists.newArrayListWithExpectedSize(10);
                labelValues.add(new EsPropertyValue("labelId", label.get("labelId")));
                labelValues.add(new EsPropertyValue("labelValueId", label.get("labelValueId")));
                labelValues.add(new EsPropertyValue("labelValueName", label.get("labelValueName")));
                labelValues.add(new EsPropertyValue("labelBizValue", label.get("labelBizValue")));
                labelValues.add(new EsPropertyValue("from", label.get("from")));
                labelValues.add(new EsPropertyValue("creatorId", label.get("creatorId")));
                labelValues.add(new EsPropertyValue("createTime", label.get("createTime")));
                labels.nests.add(labelValues);
            }
            propertyValues.add(labels);

            EsBatchValue esValue = new EsBatchValue(data.get("id"), propertyValues.toArray(new EsPropertyValue[0]));
            batchValues.add(esValue);
        }

        return batchValues;
    }

    @Override
    public void createLabelIndex(boolean isForceRebuild) {
        // Recreates the label index from scratch on every call, so all existing results of the
        // current task are discarded. The mapping is added right after creation, so lastUpdateTime
        // is a date before any document is written.
        String indexName = this.getLabelIndexName();
        String indexIdName = this.getLabelIdIndexName();
        if (esStorage.isIndexExist(indexName)) {
            esStorage.deleteIndex(indexName);
        }
        esStorage.createIndex("hr", indexName, null);
        // 添加自定义mapping
        addMappingIndex(indexName);

        // 重建id索引，并沿用上一次任务的结果
        if (esStorage.isIndexExist(indexIdName)) {
            esStorage.deleteIndex(indexIdName);
        }
        // The id index is recreated empty and without the custom mapping; saveIdList writes the
        // ids into it.
        esStorage.createIndex("hr", indexIdName, null);
        // Runs after the label index has been recreated, since the copied results are written into
        // it.
        savePreLabelResult();
    }

    /**
     * Only lastUpdateTime gets an explicit DATE type; all other fields are left to the storage's
     * default mapping.
     */
    private void addMappingIndex(String indexName) {
        List<EsMappingProperty> propertys = new ArrayList<>(16);
        propertys.add(new EsMappingProperty("lastUpdateTime", EsDataType.DATE));
        esStorage.addMappingIndex(indexName, "t_data", propertys.toArray(new EsMappingProperty[0]));
    }

    /**
     * 初始化本次任务结果，以前一次任务结果为参考
     * 遍历旧任务，将结果保存至本次任务中
     */
    private void savePreLabelResult() {
        // 若当前任务与前一次任务编码不同时，保存前一次任务结果
        if (preTaskNumber == null || preTaskNumber.equals(taskNumber)) {
            return;
        }

        // Same naming pattern as getLabelIndexName, but with the previous task number.
        String preIndexName = "hrcs_label_" + policyId + "_" + preTaskNumber;
        if (!esStorage.isIndexExist(preIndexName)) {
            return;
        }

        // The count includes deleted documents, because results already deleted in the previous
        // task are copied as well.
        int total = this.getCount(preIndexName, null, true);
        int pageSize = 5000;

        try {

            Object[] objSortValues = null;
            // Pages with search-after: start stays 0, and each page's sort values become the
            // cursor for the next page. idx only bounds the number of pages; for example, 12000
            // documents take pages at idx 0, 5000 and 10000, three in all.
            for (int idx = 0; idx < total; idx += pageSize) {
                EsResultVo pageResult = getResultList(preIndexName, selectFields, null, null, 0, pageSize, true, objSortValues);
                batchSavePreResult(pageResult.getResultData());
                objSortValues = pageResult.getObjSortValues();
            }
        } catch (Exception exp) {
            LOGGER.error("labeltaskstorage save pre index info error.");
            LOGGER.error(exp);
        }
    }

    /**
     * 将前一次任务的打标结果以已删除状态保存至本次任务
     */
    private void batchSavePreResult(List<Map<String, Object>> pageResultList) {
        // A null or empty page writes nothing.
        if (pageResultList == null || pageResultList.size() == 0) {
            return;
        }

        List<EsBatchValue> batchValues = Lists.newArrayListWithExpectedSize(pageResultList.size());
        for (Map<String, Object> data : pageResultList) {
            List<EsPropertyValue> propertyValues = Lists.newArrayListWithExpectedSize(10);

            propertyValues.add(new EsPropertyValue("id", data.get("id")));
            propertyValues.add(new EsPropertyValue("labelObjectId", data.get("labelObjectId")));
            propertyValues.add(new EsPropertyValue("policyId", data.get("policyId")));
            propertyValues.add(new EsPropertyValue("createTime", data.get("createTime")));
            // Every copied document is marked deleted, so previous results stay out of the new
            // task's default reads and counts.
            propertyValues.add(new EsPropertyValue("isDeleted", 1));

            // 已删除的保留原修改日期，未删除则更新修改日期
            if ("1".equals(String.valueOf(data.get("isDeleted")))) {
                propertyValues.add(new EsPropertyValue("lastUpdateTime", data.get("lastUpdateTime")));
            } else {
                propertyValues.add(new EsPropertyValue("lastUpdateTime", new Date()));
            }

            EsPropertyValue labels = new EsPropertyValue("labels", EsDataType.NESTED, null);
            // Assumes each source document has a labels list. A document without one throws, and
            // that exception ends the whole copy in savePreLabelResult.
            List<Map<String, Object>> labelList = (List<Map<String, Object>>) data.get("labels");
            for (Map<String, Object> label : labelList) {
                List<EsPropertyValue> labelValues = Lists.newArrayListWithExpectedSize(10);
                labelValues.add(new EsPropertyValue("labelId", label.get("labelId")));
                labelValues.add(new EsPropertyValue("labelValueId", label.get("labelValueId")));
                labelValues.add(new EsPropertyValue("labelValueName", label.get("labelValueName")));
                labelValues.add(new EsPropertyValue("labelBizValue", label.get("labelBizValue")));
                labelValues.add(new EsPropertyValue("from", label.get("from")));
                labelValues.add(new EsPropertyValue("creatorId", label.get("creatorId")));
                labelValues.add(new EsPropertyValue("createTime", label.get("createTime")));
                labels.nests.add(labelValues);
            }
            propertyValues.add(labels);

            EsBatchValue esValue = new EsBatchValue(data.get("id"), propertyValues.toArray(new EsPropertyValue[0]));
            batchValues.add(esValue);
        }

        if (batchValues.size() > 0) {
            // 保存前一次任务结果
            esStorage.batchSave(this.getLabelIndexName(), "t_data", batchValues.toArray(new EsBatchValue[0]));
        }
    }

    @Override
    public List<Map<String, Object>> getResultList(String[] selectFields, List<QFilter> qFilters, int start, int pageSize) {
        // Excludes deleted documents and applies no sort.
        return getResultList(selectFields, qFilters, null, start, pageSize);
    }

    @Override
    public String getLabelIdIndexName() {
        // For policy 42 and task "T1" this gives "hrcs_label_id_42_T1".
        return "hrcs_label_id_" + policyId + "_" + taskNumber;
    }

    @Override
    public int getAllCount(List<QFilter> qFilters) {
        // Counts every document of the current label index, deleted ones included.
        return this.getCount(qFilters, true);
    }

    @Override
    public int getCount(List<QFilter> qFilters) {
        // Counts only documents whose isDeleted is not 1.
        return this.getCount(qFilters, false);
    }

    public int getCount(List<QFilter> qFilters, boolean containDeleted) {
        return this.getCount(getLabelIndexName(), qFilters, containDeleted);
    }

    /**
     * 获取指定索引中的数据总量
     * @param containDeleted 是否包括已删除数据
     */
    public int getCount(String indexName, List<QFilter> qFilters, boolean containDeleted) {
        // A missing index counts as 0 instead of failing.
        if (!esStorage.isIndexExist(indexName)) {
            return 0;
        }

        List<EsFilterField> filters = new ArrayList<>(10);

        if (!containDeleted) {
            // Excludes soft-deleted documents, the ones with isDeleted set to 1.
            filters.add(new EsFilterField("", "isDeleted", "!=", new Object[]{1}));
        }
        if (qFilters != null) {
            for (QFilter qFilter : qFilters) {
                // An "in" filter with a List value is spread into one array element per item. Any
                // other filter, including "in" with a non-list value, passes its operator through
                // with a single value.
                if ("in".equals(qFilter.getCP()) && qFilter.getValue() instanceof List) {
                    filters.add(new EsFilterField("", qFilter.getProperty(), qFilter.getCP(), ((List) qFilter.getValue()).toArray()));
                } else {
                    filters.add(new EsFilterField("", qFilter.getProperty(), qFilter.getCP(), new Object[]{qFilter.getValue()}));
                }
            }
        }

        return esStorage.getCount(indexName, "t_data", filters);
    }

    @Override
    public void deleteIndex(String indexName) {
        // Checks existence first, so deleting a missing index does nothing.
        if (esStorage.isIndexExist(indexName)) {
            esStorage.deleteIndex(indexName);
        }
    }

    @Override
    public void deleteByIds(List<Object> ids) {
        String indexName = this.getLabelIndexName();
        // Does nothing when the current label index does not exist.
        if (esStorage.isIndexExist(indexName)) {
            List<EsFilterField> filters = new ArrayList<>();

            // When ids is null no id filter is added, so the update is not limited to particular
            // ids.
            if (ids != null) {
                EsFilterField esFilter = new EsFilterField("", "id", "in", ids.toArray());
                filters.add(esFilter);
            }

            // This is a soft delete: matching documents get isDeleted 1 and a new lastUpdateTime.
            // They are not removed, only excluded from default reads and counts.
            EsPropertyValue[] upFields = new EsPropertyValue[] {new EsPropertyValue("isDeleted", 1), new EsPropertyValue("lastUpdateTime", new Date())};
            esStorage.updateByQuery(indexName, "t_data", filters, upFields);
        }
    }

    @Override
    public List<Map<String, Object>> getAllResultList(String[] selectFields, List<QFilter> qFilters, String orderBy, int start, int pageSize) {
        // Includes deleted documents.
        return getResultList(selectFields, qFilters, orderBy, start, pageSize, true);
    }

    @Override
    public List<Map<String, Object>> getResultList(String[] selectFields, List<QFilter> qFilters, String orderBy, int start, int pageSize) {
        return getResultList(selectFields, qFilters, orderBy, start, pageSize, false);
    }

    /**
     * 获取当前任务下的打标结果
     * @param containDeleted 是否包括已删除数据
     */
    private List<Map<String, Object>> getResultList(String[] selectFields, List<QFilter> qFilters, String orderBy, int start, int pageSize, boolean containDeleted) {
        return getResultList(getLabelIndexName(), selectFields, qFilters, orderBy, start, pageSize, containDeleted);
    }

    /**
     * 获取指定索引下的可用打标结果或所有打标结果
     * @param containDeleted 是否包括已删除数据
     */
    private List<Map<String, Object>> getResultList(String indexName, String[] selectFields, List<QFilter> qFilters, String orderBy, int start, int pageSize, boolean containDeleted) {
        // A missing index returns an empty list rather than failing.
        if (!esStorage.isIndexExist(indexName)) {
            return new ArrayList<>(10);
        }

        List<EsFilterField> filters = new ArrayList<>(10);
        if (!containDeleted) {
            // 排除已删除数据
            filters.add(new EsFilterField("", "isDeleted", "!=", new Object[]{1}));
        }
        if (qFilters != null) {
            for (QFilter qFilter : qFilters) {
                if ("in".equals(qFilter.getCP()) && qFilter.getValue() instanceof List) {
                    filters.add(new EsFilterField("", qFilter.getProperty(),
                            qFilter.getCP(), ((List) qFilter.getValue()).toArray()));
                } else {
                    filters.add(new EsFilterField("", qFilter.getProperty(),
                            qFilter.getCP(), new Object[]{qFilter.getValue()}));
                }
            }
        }

        SortField sortField = null;
        // Sort parsing examples: "createTime desc" sorts createTime descending, and "createTime"
        // alone sorts ascending. A string with a double space, such as "createTime  desc", splits
        // into three parts, so the SortField is built with no direction set. With no orderBy, the
        // sort array holds a single null element.
        if (!HRStringUtils.isEmpty(orderBy)) {
            //按空格拆分出字段名与排序方向
            String[] orderByArrSub = orderBy.split(" ");

            String fieldName = orderByArrSub[0];
            sortField = new SortField(fieldName);
            if (orderByArrSub.length == 2) {
                // Any second word other than ASC, in any letter case, sorts descending.
                if ("ASC".equalsIgnoreCase(orderByArrSub[1])) {
                    sortField.setAsc(true);
                } else {
                    sortField.setAsc(false);
                }
            } else if (orderByArrSub.length == 1) {
                //默认排序 ASC
                sortField.setAsc(true);
            }
        }

        // start and pageSize are passed as an offset-based page.
        EsResultVo result = esStorage.query(indexName, "t_data", selectFields, filters, new SortField[]{sortField}, true, start, pageSize);
        return result.getResultData();
    }

    @Override
    public List<Map<String, Object>> getMultiResultList(Long policyId, String taskNumber, String[] selectFields, List<QFilter> qFilters, int start, int pageSize) {
        // Reads the label index of any policy and task, not only this instance's, excluding
        // deleted documents and applying no sort.
        return getResultList("hrcs_label_" + policyId + "_" + taskNumber, selectFields, qFilters, null, start, pageSize, false);
    }

    @Override
    public List<Map<String, Object>> getMultiResultList(Long policyId, String taskNumber, String[] selectFields, List<QFilter> qFilters, String orderBy, int start, int pageSize) {
        return getResultList("hrcs_label_" + policyId + "_" + taskNumber, selectFields, qFilters, orderBy, start, pageSize, false);
    }

    @Override
    public int getMultiCount(Long policyId, String taskNumber, List<QFilter> qFilters) {
        // Counts non-deleted documents in the label index of the given policy and task.
        return this.getCount("hrcs_label_" + policyId + "_" + taskNumber, qFilters, false);
    }

    @Override
    public EsResultVo getResultList(String[] selectFields, List<QFilter> qFilters, int start, int pageSize, Object[] objSortValues) {
        return getResultList(selectFields, qFilters, null, start, pageSize, objSortValues);
    }

    @Override
    public EsResultVo getResultList(String[] selectFields, List<QFilter> qFilters, String orderBy, int start, int pageSize, Object[] objSortValues) {
        return null;
    }

    @Override
    public EsResultVo getMultiResultList(Long policyId, String taskNumber, String[] selectFields, List<QFilter> qFilters, int start, int pageSize, Object[] objSortValues) {
        return getMultiResultList(policyId, taskNumber, selectFields, qFilters, null, start, pageSize, objSortValues);
    }

    @Override
    public EsResultVo getMultiResultList(Long policyId, String taskNumber, String[] selectFields, List<QFilter> qFilters, String orderBy, int start, int pageSize, Object[] objSortValues) {

        // Search-after variant over another task's label index, excluding deleted documents.
        return getResultList("hrcs_label_" + policyId + "_" + taskNumber, selectFields, qFilters, orderBy, start, pageSize, false, objSortValues);
    }

    @Override
    public EsResultVo getAllResultList(String[] selectFields, List<QFilter> qFilters, String orderBy, int start, int pageSize, Object[] objSortValues) {
        // Uses this instance's label index name and includes deleted documents.
        return getResultList("hrcs_label_" + policyId + "_" + taskNumber, selectFields, qFilters, orderBy, start, pageSize, true, objSortValues);
    }


    /**
     * Uses the same filter and sort translation as the offset-based getResultList, but pages with
     * searchAfter. objSortValues taken from the previous page's result continue after its last
     * hit, and a missing index yields an empty EsResultVo.
     */
    private EsResultVo getResultList(String indexName, String[] selectFields, List<QFilter> qFilters, String orderBy, int start, int pageSize, boolean containDeleted, Object[] objSortValues) {
        if (!esStorage.isIndexExist(indexName)) {
            return new EsResultVo();
        }

        List<EsFilterField> filters = new ArrayList<>(10);
        if (!containDeleted) {
            // 排除已删除数据
            filters.add(new EsFilterField("", "isDeleted", "!=", new Object[]{1}));
        }
        if (qFilters != null) {
            for (QFilter qFilter : qFilters) {
                if ("in".equals(qFilter.getCP()) && qFilter.getValue() instanceof List) {
                    filters.add(new EsFilterField("", qFilter.getProperty(),
                            qFilter.getCP(), ((List) qFilter.getValue()).toArray()));
                } else {
                    filters.add(new EsFilterField("", qFilter.getProperty(),
                            qFilter.getCP(), new Object[]{qFilter.getValue()}));
                }
            }
        }

        SortField sortField = null;
        if (!HRStringUtils.isEmpty(orderBy)) {
            //按空格拆分出字段名与排序方向
            String[] orderByArrSub = orderBy.split(" ");

            String fieldName = orderByArrSub[0];
            sortField = new SortField(fieldName);
            if (orderByArrSub.length == 2) {
                if ("ASC".equalsIgnoreCase(orderByArrSub[1])) {
                    sortField.setAsc(true);
                } else {
                    sortField.setAsc(false);
                }
            } else if (orderByArrSub.length == 1) {
                //默认排序 ASC
                sortField.setAsc(true);
            }
        }
        return esStorage.searchAfter(indexName,"t_data",selectFields,filters,new SortField[] {sortField},true, start, pageSize, objSortValues);
    }
}
