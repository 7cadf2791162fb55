/*
 * Serializable record of one dimension attached to a role. It holds an id, buCaFuncId, app id,
 * entity number, property key and name, a dimension id and a check flag. Callers fill it through
 * the eight-argument constructor or the setters, and toString renders all fields on one line.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;

/**
 * 角色维度添加信息
 * RoleDimLogModel
 */
public class RoleDimLogModel implements Serializable {

    private static final long serialVersionUID = -4681356675177079197L;
    /**
     * 功能ID
     */
    private Long buCaFuncId;

    /**
     * 标识id
     */
    private Long id;

    /**
     * 应用ID
     */
    private String appId;

    /**
     * 实体编码
     */
    private String entityNum;

    /**
     * 属性KEY
     */
    private String propKey;

    /**
     * 属性名
     */
    private String propName;

    /**
     * 维度ID
     */
    private long dimId;

    /**
     * 是否在分录下
     */
    private boolean check;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    /**
     * dimId defaults to 0 and check to false because both are primitives; the other six fields
     * stay null.
     */
    public RoleDimLogModel() {
    }

    /**
     * Takes id before buCaFuncId, although toString prints buCaFuncId first. Both are Long, so
     * swapping them compiles silently.
     */
    public RoleDimLogModel(Long id, Long buCaFuncId, String appId, String entityNum, String propKey, String propName, long dimId, boolean check) {
        this.id = id;
        this.buCaFuncId = buCaFuncId;
        this.appId = appId;
        this.entityNum = entityNum;
        this.propKey = propKey;
        this.propName = propName;
        this.dimId = dimId;
        this.check = check;
    }

    public Long getBuCaFuncId() {
        return buCaFuncId;
    }

    public void setBuCaFuncId(Long buCaFuncId) {
        this.buCaFuncId = buCaFuncId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public long getDimId() {
        return dimId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public boolean getCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    /**
     * Strings are wrapped in single quotes and nulls print as null. For example, after the no-arg
     * constructor plus setId(1L), setBuCaFuncId(2L) and setAppId("a"), the result is
     * RoleDimLogModel{buCaFuncId=2, id=1, appId='a', entityNum='null', propKey='null',
     * propName='null', dimId=0, check=false}.
     */
    @Override
    public String toString() {
        return "RoleDimLogModel{" +
                "buCaFuncId=" + buCaFuncId +
                ", id=" + id +
                ", appId='" + appId + '\'' +
                ", entityNum='" + entityNum + '\'' +
                ", propKey='" + propKey + '\'' +
                ", propName='" + propName + '\'' +
                ", dimId=" + dimId +
                ", check=" + check +
                '}';
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
