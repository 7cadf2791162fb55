/*
 * Describes how one rule parameter of a dynamic permission scheme gets its value. fetchMode
 * chooses between a message publisher data source and a formula (formulaId). In the
 * publisher-source mode, publisherDsId names the source and fetchSource chooses between an entity
 * property (propKey) and an API source (apiSourceId). Only the fields that match the chosen mode
 * carry meaning, and this class enforces none of these requirements, so the code that consumes it
 * must check them.
 */
package kd.hr.hrcs.common.model.perm.dyna;

/**
 * 功能描述：动态权限方案规则参数值配置
 */
public class DynaDsParam {

    /**
     * 消息规则参数id
     */
    private Long ruleParamId;

    /**
     * 取值方式：引用消息发布数据源、公式取值
     * {@link DynaPermConsts#FETCHMODE_PUBLISHERDS}
     * {@link DynaPermConsts#FETCHMODE_FORMULAL}
     */
    private String fetchMode;

    /**
     * 当取值方式为引用消息发布数据源时，数据源：实体或api
     * {@link DynaPermConsts#FETCHSOURCE_ENTITY}
     * {@link DynaPermConsts#FETCHSOURCE_API}
     */
    private String fetchSource;

    /**
     * 消息发布数据源id
     * fetchMode = FETCHMODE_PUBLISHERDS 时，必填
     */
    private Long publisherDsId;

    /**
     * 消息实体属性标识
     * fetchMode = FETCHMODE_PUBLISHERDS 且 fetchSource == FETCHSOURCE_ENTITY 时，必填
     */
    private String propKey;

    /**
     * 消息参数接入api id
     * fetchMode = FETCHMODE_PUBLISHERDS 且 fetchSource == FETCHSOURCE_API 时，必填
     */
    private Long apiSourceId;

    /**
     * 公式id
     * fetchMode = FETCHMODE_FORMULAL 时
     */
    private Long formulaId;

    public Long getRuleParamId() {
        return ruleParamId;
    }

    public void setRuleParamId(Long ruleParamId) {
        this.ruleParamId = ruleParamId;
    }

    /**
     * Expected to hold FETCHMODE_PUBLISHERDS or FETCHMODE_FORMULAL; any other string, or null, is
     * stored unchanged.
     */
    public String getFetchMode() {
        return fetchMode;
    }

    public void setFetchMode(String fetchMode) {
        this.fetchMode = fetchMode;
    }

    public Long getPublisherDsId() {
        return publisherDsId;
    }

    public void setPublisherDsId(Long publisherDsId) {
        this.publisherDsId = publisherDsId;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public Long getFormulaId() {
        return formulaId;
    }

    public void setFormulaId(Long formulaId) {
        this.formulaId = formulaId;
    }

    /**
     * Relevant only when fetchMode is FETCHMODE_PUBLISHERDS, per the field notes; holds
     * FETCHSOURCE_ENTITY or FETCHSOURCE_API.
     */
    public String getFetchSource() {
        return fetchSource;
    }

    public void setFetchSource(String fetchSource) {
        this.fetchSource = fetchSource;
    }

    public Long getApiSourceId() {
        return apiSourceId;
    }

    public void setApiSourceId(Long apiSourceId) {
        this.apiSourceId = apiSourceId;
    }
}
