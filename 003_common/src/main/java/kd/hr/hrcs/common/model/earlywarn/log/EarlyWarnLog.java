/*
 * Maps the header record of one early-warning run to table t_hrcs_earlywarn_log on the "hmp"
 * route: which scheme and scene ran, how it was started, its status, its time span and the user.
 * It can be filled through chained setters, or in one step from a DynamicObject that carries the
 * same data under lower-case property keys. The getters supply the column alias and JDBC type for
 * each value.
 */
package kd.hr.hrcs.common.model.earlywarn.log;

import java.io.Serializable;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 预警日志 entity
 */
@DataEntityTypeAttribute(tableName = "t_hrcs_earlywarn_log", dbRouteKey = "hmp")
public class EarlyWarnLog implements Serializable {

    private static final long serialVersionUID = -8958670035905002178L;

    private long id;
    private String warnSchemeId;
    private String warnSceneId;
    private String execType;
    private String execStatus;
    private Date startTime;
    private Date endTime;
    private long userId;

    public EarlyWarnLog() {
    }

    /**
     * Copies fields from a loaded log object, which must not be null because getLong is called on
     * it first. A referenced scheme or scene yields its "id" as a string, or "" when the reference
     * is empty, and a missing user yields 0. As a result, no field that comes from a reference is
     * left null.
     */
    public EarlyWarnLog(DynamicObject log) {
        this.id = log.getLong("id");
        DynamicObject warnScheme = log.getDynamicObject("warnscheme");
        this.warnSchemeId = warnScheme == null ? "" : warnScheme.getString("id");
        DynamicObject warnScene = log.getDynamicObject("warnscene");
        this.warnSceneId = warnScene == null ? "" : warnScene.getString("id");
        this.execType = log.getString("exectype");
        this.execStatus = log.getString("execstatus");
        this.startTime = log.getDate("starttime");
        this.endTime = log.getDate("endtime");
        DynamicObject user = log.getDynamicObject("user");
        this.userId = user == null ? 0L : user.getLong("id");
    }

    @SimplePropertyAttribute(alias = "FId", isPrimaryKey = true, dbType = Types.BIGINT)
    public long getId() {
        return id;
    }

    public EarlyWarnLog setId(long id) {
        this.id = id;
        return this;
    }

    /**
     * The scheme id is kept as a String, the form in which the constructor reads it, while the
     * column is declared BIGINT; the scene id below is handled the same way.
     */
    @SimplePropertyAttribute(alias = "fwarnschemeid", dbType = Types.BIGINT)
    public String getWarnSchemeId() {
        return warnSchemeId;
    }

    public EarlyWarnLog setWarnSchemeId(String warnSchemeId) {
        this.warnSchemeId = warnSchemeId;
        return this;
    }

    @SimplePropertyAttribute(alias = "FWARNSCENEID", dbType = Types.BIGINT)
    public String getWarnSceneId() {
        return warnSceneId;
    }

    public EarlyWarnLog setWarnSceneId(String warnSceneId) {
        this.warnSceneId = warnSceneId;
        return this;
    }

    @SimplePropertyAttribute(alias = "FEXECTYPE", dbType = Types.VARCHAR)
	public String getExecType() {
		return execType;
	}

	public EarlyWarnLog setExecType(String execType) {
		this.execType = execType;
		return this;
	}

    @SimplePropertyAttribute(alias = "FEXECSTATUS", dbType = Types.VARCHAR)
    public String getExecStatus() {
        return execStatus;
    }

    public EarlyWarnLog setExecStatus(String execStatus) {
        this.execStatus = execStatus;
        return this;
    }

    /**
     * Start and end time are both mapped as Types.DATE and hold whatever the source object held,
     * so either can be null when the source has no value.
     */
    @SimplePropertyAttribute(alias = "FSTARTTIME", dbType = Types.DATE)
    public Date getStartTime() {
        return startTime;
    }

    public EarlyWarnLog setStartTime(Date startTime) {
        this.startTime = startTime;
        return this;
    }

    @SimplePropertyAttribute(alias = "FENDTIME", dbType = Types.DATE)
    public Date getEndTime() {
        return endTime;
    }

    public EarlyWarnLog setEndTime(Date endTime) {
        this.endTime = endTime;
        return this;
    }

    /**
     * The user id is a long, mapped as Types.BIGINT.
     */
    @SimplePropertyAttribute(alias = "FUSERID", dbType = Types.BIGINT)
    public long getUserId() {
        return userId;
    }

    public EarlyWarnLog setUserId(long userId) {
        this.userId = userId;
        return this;
    }
}
