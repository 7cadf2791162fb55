// Stand-in for the HR base platform (kd.hr.hbp): the labels an object got from a label policy.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LabelResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object id;
    private Object topBizId;
    private Long labelObjectId;
    private Long policyId;
    private Long creatorId;
    private Date createTime;
    private Date lastUpdateTime;
    private int isDeleted;
    private List<LabelResultEntry> labelResult = new ArrayList<>(4);
    private Map<String, Object> displayFields = new LinkedHashMap<>(8);

    public void addLabelResult(Long labelId, Long labelValueId, String labelValueName, String labelBizValue) {
        labelResult.add(new LabelResultEntry(labelId, labelValueId, labelValueName, labelBizValue));
    }

    /**
     * Adds a value of a label set by hand, with when and by whom.
     */
    public void addModelLabel(Long labelId, Long labelValueId, String labelValueName, Date createTime, Long creatorId) {
        labelResult.add(LabelResultEntry.model(labelId, labelValueId, labelValueName, createTime, creatorId));
    }

    public void putDisplayField(String key, Object value) {
        displayFields.put(key, value);
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getTopBizId() {
        return topBizId;
    }

    public void setTopBizId(Object topBizId) {
        this.topBizId = topBizId;
    }

    public Long getLabelObjectId() {
        return labelObjectId;
    }

    public void setLabelObjectId(Long labelObjectId) {
        this.labelObjectId = labelObjectId;
    }

    public Long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Long policyId) {
        this.policyId = policyId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public List<LabelResultEntry> getLabelResult() {
        return labelResult;
    }

    public void setLabelResult(List<LabelResultEntry> labelResult) {
        this.labelResult = labelResult;
    }

    public Map<String, Object> getDisplayFields() {
        return displayFields;
    }

    public void setDisplayFields(Map<String, Object> displayFields) {
        this.displayFields = displayFields;
    }

    @Override
    public String toString() {
        return "LabelResultInfo{id=" + id + ", topBizId=" + topBizId + ", policyId=" + policyId + ", labels="
            + labelResult + ", displayFields=" + displayFields + '}';
    }
}
