// Stand-in for the HR base platform (kd.hr.hbp): one label of a label scene, as the label centre's
// API hands it to other apps.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;

public class LabelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long labelId;

    private String labelNumber;

    private String labelName;

    /** the label's place in the scene */
    private Long bizIndex;

    /** whether apps may set this label's values themselves */
    private boolean bizLabel;

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public String getLabelNumber() {
        return labelNumber;
    }

    public void setLabelNumber(String labelNumber) {
        this.labelNumber = labelNumber;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public Long getBizIndex() {
        return bizIndex;
    }

    public void setBizIndex(Long bizIndex) {
        this.bizIndex = bizIndex;
    }

    public boolean isBizLabel() {
        return bizLabel;
    }

    public void setBizLabel(boolean bizLabel) {
        this.bizLabel = bizLabel;
    }
}
