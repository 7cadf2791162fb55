/*
 * Mutable, serializable state passed through one early-warning run. The constructor fixes the
 * scheme and scene records, the log id, the joined entities and the query fields. Every other
 * field stays null, and the split flag stays false, until a later step calls its setter: the
 * calculated fields, result rows and total, receivers, rows grouped by a Long key, per-user data,
 * built messages and content configs. Getters hand back the stored lists and maps themselves, so a
 * caller that modifies them changes the context's state.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageContentConfigBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.WarnUserDataBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

/**
 * 预警任务上下文
 */
@ExcludeFromJacocoGeneratedReport
public class EarlyWarnContext implements Serializable{

    /**
     * Fixed so that serialized contexts stay readable after compatible class changes; altering it
     * makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 4674331292389545774L;
    private DynamicObject warnScheme;

    private DynamicObject warnScene;

    // 预警日志ID
    private long earlyWarnLogId;

    private List<JoinEntityCommonBo> warnEntityList;

    private List<WarnCalFieldBo> calFieldList;

    private List<QueryFieldCommonBo> queryFieldList;

    private List<Row> bodyList;

    /**
     * Boxed, so it reads null rather than 0 until setTotal runs.
     */
    private Long total;

    private List<Long> receiverUserIds;

    /**
     * Package-private, unlike most fields, so classes in this package can read it directly as well
     * as through the accessors.
     */
    Map<Long,List<Row>> bodyListByUser;

    /**
     * Also package-private; holds WarnUserDataBo entries, each with rows, receivers and grouped
     * rows.
     */
    List<WarnUserDataBo> warnUserDataBoList;

    private List<HRMessageInfo> hrMessageInfoList;

    /**
     * Starts false, so message splitting is off unless setSplitMsg(true) is called.
     */
    private boolean isSplitMsg=false;

    private List<MessageContentConfigBo> msgContentConfigList;

    /**
     * This class does not tie it to isSplitMsg; setting one leaves the other unchanged.
     */
    private String splitDimension;


    /**
     * Calculated fields, rows, total, receivers and message data are left unset here; callers must
     * set them before anything reads them.
     */
    public EarlyWarnContext(DynamicObject warnScheme,DynamicObject warnScene,long earlyWarnLogId,List<JoinEntityCommonBo> joinEntities,List<QueryFieldCommonBo> queryFields){
        this.warnScheme = warnScheme;
        this.warnScene = warnScene;
        this.earlyWarnLogId = earlyWarnLogId;
        this.warnEntityList = joinEntities;
        this.queryFieldList = queryFields;

    }
    public DynamicObject getWarnScheme() {
        return warnScheme;
    }
    public void setWarnScheme(DynamicObject warnScheme) {
        this.warnScheme = warnScheme;
    }
    public DynamicObject getWarnScene() {
        return warnScene;
    }
    public void setWarnScene(DynamicObject warnScene) {
        this.warnScene = warnScene;
    }
    public long getEarlyWarnLogId() {
        return earlyWarnLogId;
    }
    public void setEarlyWarnLogId(long earlyWarnLogId) {
        this.earlyWarnLogId = earlyWarnLogId;
    }
    public List<JoinEntityCommonBo> getWarnEntityList() {
        return warnEntityList;
    }
    public void setWarnEntityList(List<JoinEntityCommonBo> warnEntityList) {
        this.warnEntityList = warnEntityList;
    }
    public List<QueryFieldCommonBo> getQueryFieldList() {
        return queryFieldList;
    }
    public void setQueryFieldList(List<QueryFieldCommonBo> queryFieldList) {
        this.queryFieldList = queryFieldList;
    }

    public List<Row> getBodyList() {
        return bodyList;
    }

    public void setBodyList(List<Row> bodyList) {
        this.bodyList = bodyList;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
    public List<Long> getReceiverUserIds() { return receiverUserIds; }
    public void setReceiverUserIds(List<Long> receiverUserIds) { this.receiverUserIds = receiverUserIds; }

    public List<HRMessageInfo> getHrMessageInfoList() {
        return hrMessageInfoList;
    }
    public void setHrMessageInfoList(List<HRMessageInfo> hrMessageInfoList) {
        this.hrMessageInfoList = hrMessageInfoList;
    }

    public Map<Long, List<Row>> getBodyListByUser() {
        return bodyListByUser;
    }

    public void setBodyListByUser(Map<Long, List<Row>> bodyListByUser) {
        this.bodyListByUser = bodyListByUser;
    }

    public List<WarnUserDataBo> getWarnUserDataBoList() {
        return warnUserDataBoList;
    }

    public void setWarnUserDataBoList(List<WarnUserDataBo> warnUserDataBoList) {
        this.warnUserDataBoList = warnUserDataBoList;
    }

    public boolean isSplitMsg() {
        return isSplitMsg;
    }

    public void setSplitMsg(boolean splitMsg) {
        isSplitMsg = splitMsg;
    }

    public String getSplitDimension() {
        return splitDimension;
    }

    public void setSplitDimension(String splitDimension) {
        this.splitDimension = splitDimension;
    }

    public List<MessageContentConfigBo> getMsgContentConfigList() {
        return msgContentConfigList;
    }

    public void setMsgContentConfigList(List<MessageContentConfigBo> msgContentConfigList) {
        this.msgContentConfigList = msgContentConfigList;
    }

    public List<WarnCalFieldBo> getCalFieldList() {
        return calFieldList;
    }

    public void setCalFieldList(List<WarnCalFieldBo> calFieldList) {
        this.calFieldList = calFieldList;
    }
}
