/*
 * Entity relation from the common model with two extra string fields: where it came from (object
 * template or scene) and that source's id. Both stay null until set.
 */
package kd.hr.hrcs.common.model.earlywarn;

import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;

/**
 * 预警实体关系：对象模板或场景的实体关联，带来源
 */
public class WarnEntityRelationBo extends EntityRelationCommonBo {

    private static final long serialVersionUID = 1L;

    private String source;
    private String sourceId;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
