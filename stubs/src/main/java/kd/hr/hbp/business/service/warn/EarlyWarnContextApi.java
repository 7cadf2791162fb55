// Stand-in for the HR base platform (kd.hr.hbp): the part of a warning run handed to a scene's
// extension services (receivers, message links).
package kd.hr.hbp.business.service.warn;

import java.io.Serializable;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class EarlyWarnContextApi implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject warnScheme;
    private final DynamicObject warnScene;
    private final long earlyWarnLogId;
    private final List<JoinEntityCommonBo> warnEntityList;
    private final List<QueryFieldCommonBo> queryFieldList;
    private final List<Row> bodyList;
    private final Long total;

    public EarlyWarnContextApi(DynamicObject warnScheme, DynamicObject warnScene, long earlyWarnLogId,
                               List<JoinEntityCommonBo> warnEntityList, List<QueryFieldCommonBo> queryFieldList,
                               List<Row> bodyList, Long total) {
        this.warnScheme = warnScheme;
        this.warnScene = warnScene;
        this.earlyWarnLogId = earlyWarnLogId;
        this.warnEntityList = warnEntityList;
        this.queryFieldList = queryFieldList;
        this.bodyList = bodyList;
        this.total = total;
    }

    public DynamicObject getWarnScheme() {
        return warnScheme;
    }

    public DynamicObject getWarnScene() {
        return warnScene;
    }

    public long getEarlyWarnLogId() {
        return earlyWarnLogId;
    }

    public List<JoinEntityCommonBo> getWarnEntityList() {
        return warnEntityList;
    }

    public List<QueryFieldCommonBo> getQueryFieldList() {
        return queryFieldList;
    }

    public List<Row> getBodyList() {
        return bodyList;
    }

    public Long getTotal() {
        return total;
    }
}
