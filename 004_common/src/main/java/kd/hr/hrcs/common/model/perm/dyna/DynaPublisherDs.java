/*
 * Describes a message publisher data source and where its data comes from. sourceClassify selects
 * either a base entity, named by entityNumber, or an API source, named by apiSourceId, with
 * apiType alongside. DynaDsParam refers to such a source through its publisherDsId.
 */
package kd.hr.hrcs.common.model.perm.dyna;

/**
 * 功能描述：动态权限消息发布者数据源
 */
public class DynaPublisherDs {
    /**
     * 消息发布者数据源Id
     */
    private Long id;
    private String number;

    /**
     * 消息发布者数据源来源的类：基础表、Api
     * {@link DynaPermConsts#PUBLISHERDS_SOURCECLASSIFY_ENTITY}
     * {@link DynaPermConsts#PUBLISHERDS_SOURCECLASSIFY_API}
     */
    private String sourceClassify;

    /**
     * 数据源：实体
     * {@link DynaPublisherDs#sourceClassify} = PUBLISHERDS_SOURCECLASSIFY_ENTITY 时
     */
    private String entityNumber;

    /**
     * 数据源：Api数据源
     * {@link DynaPublisherDs#sourceClassify} = PUBLISHERDS_SOURCECLASSIFY_API 时
     */
    private Long apiSourceId;

    /**
     * Api类型
     */
    private String apiType;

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

    /**
     * Expected to be PUBLISHERDS_SOURCECLASSIFY_ENTITY or PUBLISHERDS_SOURCECLASSIFY_API. The
     * setters do not clear the field of the other kind, so an earlier entityNumber or apiSourceId
     * stays after the classification changes.
     */
    public String getSourceClassify() {
        return sourceClassify;
    }

    public void setSourceClassify(String sourceClassify) {
        this.sourceClassify = sourceClassify;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getApiSourceId() {
        return apiSourceId;
    }

    public void setApiSourceId(Long apiSourceId) {
        this.apiSourceId = apiSourceId;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }
}
