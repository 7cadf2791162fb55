// Stand-in for the HR base platform (kd.hr.hbp): one label value given to an object.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.Date;

public class LabelResultEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long labelId;
    private Long labelValueId;
    private String labelValueName;
    private String labelBizValue;
    private String from;
    private Long creatorId;
    private Date createTime;

    public LabelResultEntry() {
    }

    public LabelResultEntry(Long labelId, Long labelValueId, String labelValueName, String labelBizValue) {
        this.labelId = labelId;
        this.labelValueId = labelValueId;
        this.labelValueName = labelValueName;
        this.labelBizValue = labelBizValue;
    }

    /**
     * A value set by hand at a time by a user.
     */
    public static LabelResultEntry model(Long labelId, Long labelValueId, String labelValueName, Date createTime,
        Long creatorId) {
        LabelResultEntry entry = new LabelResultEntry(labelId, labelValueId, labelValueName, null);
        entry.setCreateTime(createTime);
        entry.setCreatorId(creatorId);
        return entry;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public Long getLabelValueId() {
        return labelValueId;
    }

    public void setLabelValueId(Long labelValueId) {
        this.labelValueId = labelValueId;
    }

    public String getLabelValueName() {
        return labelValueName;
    }

    public void setLabelValueName(String labelValueName) {
        this.labelValueName = labelValueName;
    }

    public String getLabelBizValue() {
        return labelBizValue;
    }

    public void setLabelBizValue(String labelBizValue) {
        this.labelBizValue = labelBizValue;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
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

    @Override
    public String toString() {
        return "LabelResultEntry{labelId=" + labelId + ", labelValueId=" + labelValueId + ", labelValueName="
            + labelValueName + ", labelBizValue=" + labelBizValue + '}';
    }
}
