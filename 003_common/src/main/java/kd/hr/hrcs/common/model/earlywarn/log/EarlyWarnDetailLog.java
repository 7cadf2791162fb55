/*
 * Maps one detail row of an early-warning log to table T_HRCS_EARLYWARNLOGENTRY on the "hmp"
 * route, with no logic beyond field access. Each getter carries the column alias and JDBC type.
 * Every setter returns the same object, so a row can be filled in one chained expression.
 */
package kd.hr.hrcs.common.model.earlywarn.log;

import java.io.Serializable;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 预警日志明细 entity,只做字段映射
 */
@DataEntityTypeAttribute(tableName = "T_HRCS_EARLYWARNLOGENTRY", dbRouteKey = "hmp")
public class EarlyWarnDetailLog implements Serializable {

    private static final long serialVersionUID = 6478052130546587055L;

    private long id;
    /**
     * Starts at 1, so a row saved without a call to setSeq is stored with sequence 1.
     */
    private int seq = 1;
    private long entryId;
    private String execStep;
    private Date enStartTime;
    private String result;

    @SimplePropertyAttribute(alias = "FId", isPrimaryKey = true, dbType = Types.BIGINT)
    public long getId() {
        return id;
    }

    public EarlyWarnDetailLog setId(long id) {
        this.id = id;
        return this;
    }

    /**
     * FId, FENTRYID and FSEQ are all marked as primary key, so a row is identified by the three
     * together rather than by id alone.
     */
    @SimplePropertyAttribute(alias = "FENTRYID", isPrimaryKey = true, dbType = Types.BIGINT)
    public long getEntryId() {
        return entryId;
    }

    public EarlyWarnDetailLog setEntryId(long entryId) {
        this.entryId = entryId;
        return this;
    }

    @SimplePropertyAttribute(alias = "FSEQ", isPrimaryKey = true, dbType = Types.INTEGER)
    public int getSeq() {
        return seq;
    }

    public EarlyWarnDetailLog setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    /**
     * Step text and result are free strings mapped as NVARCHAR; nothing here limits their length
     * or their values.
     */
    @SimplePropertyAttribute(alias = "FEXECSTEP", dbType = Types.NVARCHAR)
    public String getExecStep() {
        return execStep;
    }

    public EarlyWarnDetailLog setExecStep(String execStep) {
        this.execStep = execStep;
        return this;
    }

    @SimplePropertyAttribute(alias = "FENSTARTTIME", dbType = Types.DATE)
    public Date getEnStartTime() {
        return enStartTime;
    }

    public EarlyWarnDetailLog setEnStartTime(Date enStartTime) {
        this.enStartTime = enStartTime;
        return this;
    }

    @SimplePropertyAttribute(alias = "FRESULT", dbType = Types.NVARCHAR)
    public String getResult() {
        return result;
    }

    public EarlyWarnDetailLog setResult(String result) {
        this.result = result;
        return this;
    }
}
