// Stand-in for the HR base platform (kd.hr.hbp): the labels an object of a label scene has, as the label API
// takes and gives them.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseLabelResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object id;
    private String sceneNumber;
    private Long creatorId;
    private Date createTime;
    private List<LabelResultEntry> labelResult = new ArrayList<>(4);

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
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

    public List<LabelResultEntry> getLabelResult() {
        return labelResult;
    }

    public void setLabelResult(List<LabelResultEntry> labelResult) {
        this.labelResult = labelResult;
    }

    /**
     * Adds a value of a label set by hand, with when and by whom.
     */
    public void addModelLabel(Long labelId, Long labelValueId, String labelValueName, Date createTime, Long creatorId) {
        labelResult.add(LabelResultEntry.model(labelId, labelValueId, labelValueName, createTime, creatorId));
    }
}
