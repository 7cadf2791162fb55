/*
 * Describes one message rule parameter: its id, number, value data type and value entity, plus an
 * optional link to a parent parameter through relatRuleParamId and the parent's relation property
 * relatPropKey. DynaPermConsumeContext keeps these in a Long-keyed map.
 */
package kd.hr.hrcs.common.model.perm.dyna;

public class DynaRuleParam {
    /**
     * 消息规则参数Id
     */
    private Long id;

    /**
     * 消息规则参数标识
     */
    private String number;

    /**
     * 消息规则参数值类型
     */
    private String dataType;

    /**
     * 消息规则参数值的实体
     */
    private String entityType;

    /**
     * 是否是判断和父参数的关系
     */
    private Boolean isRelatParam;
    /**
     * 配有关系的父参数id
     */
    private Long relatRuleParamId;

    /**
     * 配有关系的父层级参数的关系属性字段标识
     */
    private String relatPropKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    /**
     * isRelatParam is a boxed Boolean, so it can be null as well as true or false; unboxing it in
     * a condition without a null check throws NullPointerException.
     */
    public Boolean getIsRelatParam() {
        return isRelatParam;
    }

    public void setIsRelatParam(Boolean relatParam) {
        isRelatParam = relatParam;
    }

    /**
     * The parent id and the relation key carry meaning when isRelatParam is true, according to the
     * field notes.
     */
    public Long getRelatRuleParamId() {
        return relatRuleParamId;
    }

    public void setRelatRuleParamId(Long relatRuleParamId) {
        this.relatRuleParamId = relatRuleParamId;
    }

    public String getRelatPropKey() {
        return relatPropKey;
    }

    public void setRelatPropKey(String relatPropKey) {
        this.relatPropKey = relatPropKey;
    }

    @Override
    public String toString() {
        // Lists all seven fields; string fields are wrapped in single quotes, so a null number
        // prints as 'null'.
        return "DynaRuleParam{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", dataType='" + dataType + '\'' +
                ", entityType='" + entityType + '\'' +
                ", isRelatParam=" + isRelatParam +
                ", relatRuleParamId=" + relatRuleParamId +
                ", relatPropKey='" + relatPropKey + '\'' +
                '}';
    }
}
