/*
 * Query field from the common model with two extra string fields: its source (object template or
 * scene) and that source's id. Both stay null until set.
 */
package kd.hr.hrcs.common.model.earlywarn;

import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * 预警查询字段：对象模板或场景的查询字段，带来源
 */
public class WarnQueryFieldBo extends QueryFieldCommonBo {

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
