/*
 * Static helpers for the rule-parameter apply pages, with no shared state. They open the list,
 * detail, formula and field-picker forms. They query enabled data sources and scenes, which are
 * joined through the message publisher id. They check whether a rule parameter still appears in
 * the conditions of assignment or cancel schemes. They also turn a data source's parameter entry
 * into JSON for the front end: querySceneByRuleParam builds the scene-to-data-source map that
 * convertToFill then reads.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.dyna.RuleParamApplyBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaDataSourceServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;
import kd.hr.hrcs.common.model.perm.dyna.RuleParamDataSource;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 规则参数申请服务类
 *
 */
@ExcludeFromJacocoGeneratedReport
public class RuleParamApplyServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(RuleParamApplyServiceHelper.class);

    /**
     * 规则参数申请列表显示
     *
     * @param formView 表单
     */
    public static void showApplyList(IFormView formView) {
        // 打开规则参数申请列表界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("hrcs_ruleparamapplylist");
        formView.showForm(showParameter);
    }

    /**
     * 规则参数申请明细显示
     *
     * @param ruleParamId 规则参数id
     * @param formView    表单
     */
    public static void showApplyDetail(long ruleParamId, IFormView formView) {
        // 打开规则参数申请明细界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("hrcs_ruleparamapplydetail");
        showParameter.setCustomParam("ruleParamId", ruleParamId);
        // Adding the rule parameter id to the caller's page id gives each parameter its own detail
        // page id under that view.
        String pageId = formView.getPageId() + "_" + ruleParamId;
        showParameter.setPageId(pageId);
        formView.showForm(showParameter);
    }

    /**
     * 查询规则参数申请显示数据
     *
     * @return List<RuleParamApplyBean>
     */
    public static List<RuleParamApplyBean> queryRuleParamListData() {

        //查询动态事件场景
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynascene");
        // The same enable and non-zero publisher filters are reused for the data source query
        // below, so scenes and sources both need a bound publisher.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter notNullFilter = new QFilter("msgpublisher", "!=", 0L);
        DynamicObject[] sceneArr = sceneHelper.query("name,msgpublisher,authaction", new QFilter[]{enableFilter,
                notNullFilter});
        // The merge function returns its first argument, which is the value already in the map, so
        // when two scenes share a publisher the first one loaded is kept.
        Map<Long, DynamicObject> sceneMap = Arrays.stream(sceneArr)
                .filter(it -> ObjectUtils.isNotEmpty(it.get("msgpublisher")))
                .collect(Collectors.toMap(it -> it.getLong("msgpublisher.id"), it -> it, (newVal, oldVal) -> newVal));

        //查询基础数据源
        HRBaseServiceHelper dataSourceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        //　基础数据源必须绑定动态事件
        DynamicObject[] dataSourceArr = dataSourceHelper.query("msgpublisher,paramentry.ruleparam",
                new QFilter[]{enableFilter, notNullFilter});

        // One bean is produced per parameter entry row, so a rule parameter bound in several data
        // sources appears several times; the list is then sorted by rule parameter name.
        List<RuleParamApplyBean> ruleParamApplyBeanList = Lists.newArrayListWithExpectedSize(10);
        //生成列表数据
        for (DynamicObject dataSource : dataSourceArr) {
            DynamicObject msgPublisher = dataSource.getDynamicObject("msgpublisher");
            long msgPublisherId = msgPublisher.getLong("id");
            String msgPublisherName = msgPublisher.getString("name");
            // Data sources whose publisher has no enabled scene produce no rows.
            if (sceneMap.containsKey(msgPublisherId)) {
                DynamicObject sceneDy = sceneMap.get(msgPublisherId);
                DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection("paramentry");
                for (DynamicObject entryRow : paramEntry) {
                    DynamicObject ruleParam = entryRow.getDynamicObject("ruleparam");
                    // Scene name and authaction come from the scene, and the publisher name comes
                    // from the data source's publisher.
                    RuleParamApplyBean ruleParamApplyBean = new RuleParamApplyBean(ruleParam.getLong("id"),
                            ruleParam.getString("name"), sceneDy.getString("name"), msgPublisherName, sceneDy.getString("authaction"));
                    ruleParamApplyBeanList.add(ruleParamApplyBean);
                }
            }
        }
        //按名字排序
        ruleParamApplyBeanList.sort(Comparator.comparing(RuleParamApplyBean::getRuleParamName));
        return ruleParamApplyBeanList;
    }

    /**
     * 按发布者查询数据源map
     *
     * @param publisherIds 发布者ids
     * @return Map<Long, DynamicObject>
     */
    public static Map<Long, DynamicObject> queryDsByPublisher(Set<Long> publisherIds) {

        HRBaseServiceHelper dataSourceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dataSourceArr = dataSourceHelper.loadDynamicObjectArray(
                new QFilter[]{enableFilter, new QFilter("msgpublisher", "in", publisherIds)});
        Map<Long, DynamicObject> publisherDSMap = Maps.newHashMapWithExpectedSize(dataSourceArr.length);
        for (DynamicObject dataSource : dataSourceArr) {
            // Keyed by publisher id; if several enabled sources share a publisher, the last one
            // loaded replaces the earlier ones.
            publisherDSMap.put(dataSource.getLong("msgpublisher.id"), dataSource);
        }
        return publisherDSMap;
    }

    /**
     * 查询权限注销的数据源
     *
     * @return DynamicObject
     */
    public static DynamicObject queryCancelSource() {

        HRBaseServiceHelper dataSourceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dataSourceArr = dataSourceHelper.loadDynamicObjectArray(
                new QFilter[]{enableFilter, new QFilter("iscancelds", "=", Boolean.TRUE)});
        // When several enabled cancel data sources exist, the first one loaded is returned; when
        // there are none, the result is null.
        if (dataSourceArr.length > 0) {
            return dataSourceArr[0];
        }
        return null;
    }

    /**
     * 按规则参数查基础数据源
     *
     * @param ruleParamId 规则参数id
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryDataSourceByRuleParamId(long ruleParamId) {

        HRBaseServiceHelper dataSourceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Matches enabled, non-cancel data sources with a non-zero publisher that have at least
        // one parameter entry row referencing the rule parameter.
        return dataSourceHelper.loadDynamicObjectArray(
                new QFilter[]{enableFilter, new QFilter("msgpublisher", "!=", 0L),
                        new QFilter("paramentry.ruleparam", "=", ruleParamId),
                        new QFilter("iscancelds", "=", Boolean.FALSE)
                });
    }

    /**
     * 按规则参数和发布者统计基础数据源数量
     *
     * @param ruleParamId 规则参数id
     * @param publishId   发布者id
     * @return int
     */
    private static int querySumDataSourceByRuleParamId(long ruleParamId, long publishId) {

        HRBaseServiceHelper dataSourceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Same filters as queryDataSourceByRuleParamId but restricted to one publisher; the count
        // is the length of the fully loaded array.
        return dataSourceHelper.loadDynamicObjectArray(
                new QFilter[]{enableFilter, new QFilter("msgpublisher", "=", publishId),
                        new QFilter("paramentry.ruleparam", "=", ruleParamId),
                        new QFilter("iscancelds", "=", Boolean.FALSE)
                }).length;
    }

    /**
     * 按规则参数统计注销数据源数量
     *
     * @param ruleParamId 规则参数id
     * @return int
     */
    private static int queryCancelDataSourceByRuleParamId(long ruleParamId) {

        HRBaseServiceHelper dataSourceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Unlike the assign count, no publisher filter applies, because cancel sources are matched
        // only by the iscancelds flag.
        return dataSourceHelper.loadDynamicObjectArray(
                new QFilter[]{enableFilter,
                        new QFilter("paramentry.ruleparam", "=", ruleParamId),
                        new QFilter("iscancelds", "=", Boolean.TRUE)
                }).length;
    }

    /**
     * 判断规则参数是否未被赋值方案引用
     *
     * @param ruleParamId 规则参数id
     * @param sceneId     场景id
     * @return Boolean
     */
    public static boolean getAssignRuleParamReference(long ruleParamId, long sceneId) {
        LOGGER.info("getAssignRuleParamReference ruleParamId={} sceneId={}", ruleParamId, sceneId);
        // Matches schemes whose multi-select assign scene field contains this scene id.
        QFilter qFilter = new QFilter("search_assignscene.fbasedataid.id", "in", sceneId);
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynascene");
        DynamicObject sceneDyn = sceneHelper.queryOriginalOne("id,name,msgpublisher", new QFilter[]{
                new QFilter("id", "=", sceneId)});
        // The raw publisher id is read from the original-value query result, not from a nested
        // object.
        long publishId = sceneDyn.getLong("msgpublisher");
        // If no enabled non-cancel data source binds the parameter to this scene's publisher, the
        // parameter counts as unreferenced and the scheme scan is skipped.
        if (querySumDataSourceByRuleParamId(ruleParamId, publishId) == 0) {
            LOGGER.info("querySumDataSourceByRuleParamId is null");
            return true;
        }
        return validateScheme(ruleParamId, qFilter);
    }

    /**
     * 判断规则参数是否未被注销方案引用
     *
     * @param ruleParamId 规则参数id
     * @return Boolean
     */
    public static boolean getCancelRuleParamReference(long ruleParamId) {

        // Selects every scheme that has any cancel scene set.
        QFilter qFilter = new QFilter("search_cancelscene.fbasedataid.id", "is not null", null);
        // Without an enabled cancel data source containing the parameter, it counts as
        // unreferenced.
        if (queryCancelDataSourceByRuleParamId(ruleParamId) == 0) {
            return true;
        }
        return validateScheme(ruleParamId, qFilter);
    }

    /**
     * 校验方案条件中是否没有引用该规则参数
     *
     * @param ruleParamId 规则参数id
     * @param qFilter     条件
     * @return boolean
     */
    private static boolean validateScheme(long ruleParamId, QFilter qFilter) {

        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_dynascheme");
        // Only the condition text is loaded; it holds a JSON PermRuleConditionInfo.
        DynamicObject[] conditions = baseServiceHelper.query("condition", new QFilter[]{qFilter});

        List<DynamicObject> objects = Lists.newArrayListWithCapacity(16);
        // 解析方案条件
        for (DynamicObject condition : conditions) {

            // Schemes with an empty condition cannot reference the parameter and are skipped.
            if (HRStringUtils.isEmpty(condition.getString("condition"))) {
                continue;
            }
            PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(condition.getString("condition"),
                    PermRuleConditionInfo.class);
            // 判断是否包含该规则参数，包含才记录
            List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            LOGGER.info("conditionList={}", conditionList);
            // Each condition's param is compared as text with the id, so id 123 matches only the
            // string "123".
            List<String> collect = conditionList.stream().map(PermConditionInfo::getParam).collect(Collectors.toList());
            if (collect.contains(String.valueOf(ruleParamId))) {
                LOGGER.info("validateScheme ruleParamId={}", ruleParamId);
                objects.add(condition);
            }
        }
        // Returns true when no scheme condition references the parameter; the collected list is
        // used only for this emptiness test.
        return CollectionUtils.isEmpty(objects);
    }

    /**
     * 按规则参数id,查询场景
     *
     * @param ruleParamId 规则参数id
     * @return Map<Long, DynamicObject>
     */
    public static Map<Long, DynamicObject> querySceneByRuleParam(long ruleParamId) {

        DynamicObject[] dataSourceArr = queryDataSourceByRuleParamId(ruleParamId);

        // Maps publisher id to data source; with several sources per publisher the last one loaded
        // wins.
        Map<Long, DynamicObject> publisherDSMap = Maps.newHashMapWithExpectedSize(dataSourceArr.length);
        for (DynamicObject dataSource : dataSourceArr) {
            publisherDSMap.put(dataSource.getLong("msgpublisher.id"), dataSource);
        }

        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynascene");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] sceneArr = sceneHelper.query("id,name,msgpublisher", new QFilter[]{
                enableFilter, new QFilter("msgpublisher", "in", publisherDSMap.keySet())
        });

        Map<Long, DynamicObject> sceneDsMap = Maps.newHashMapWithExpectedSize(publisherDSMap.size());
        for (DynamicObject scene : sceneArr) {
            long sceneId = scene.getLong("id");
            long msgPublisherId = scene.getLong("msgpublisher.id");
            // Several scenes that share a publisher all map to the same data source object.
            sceneDsMap.put(sceneId, publisherDSMap.get(msgPublisherId));
        }
        return sceneDsMap;
    }

    /**
     * 查询规则参数绑定的注销数据源
     *
     * @param ruleParamId 规则参数ID
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryCancelDataSourceByRuleParam(long ruleParamId) {

        HRBaseServiceHelper dataSourceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Same as the cancel count query but returns the loaded objects.
        return dataSourceHelper.loadDynamicObjectArray(
                new QFilter[]{enableFilter, new QFilter("paramentry.ruleparam", "=", ruleParamId),
                        new QFilter("iscancelds", "=", Boolean.TRUE)});
    }

    /**
     * 将数据源信息转换成前台可展示的记录,格式为：场景id -> json序列化的RuleParamDataSource
     *
     * @param ruleParamId 规则参数id
     * @param sceneDsMap  场景和基础数据源map
     * @return Map<Long, String>
     */
    public static Map<Long, String> convertToFill(long ruleParamId, Map<Long, DynamicObject> sceneDsMap) {

        Map<Long, String> assignDsInfo = Maps.newHashMapWithExpectedSize(sceneDsMap.size());
        for (Map.Entry<Long, DynamicObject> entry : sceneDsMap.entrySet()) {

            Long sceneId = entry.getKey();
            DynamicObject dataSource = entry.getValue();
            long publisherId = dataSource.getLong("msgpublisher.id");
            DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection("paramentry");

            // Only the first entry row for the rule parameter is used; data sources without such a
            // row add nothing to the result.
            DynamicObject entryRow = paramEntry.stream().filter(it -> it.getLong("ruleparam.id") == ruleParamId)
                    .findFirst().orElse(null);
            if (entryRow == null) {
                continue;
            }
            // Fetch mode "1" describes a source field, and any other value points to a dynamic
            // formula.
            String fetchMode = entryRow.getString("fetchmode");
            RuleParamDataSource ruleParamDataSource = new RuleParamDataSource(fetchMode);
            ruleParamDataSource.setPublisherId(publisherId);
            if (HRStringUtils.equals("1", fetchMode)) {
                String fetchSource = entryRow.getString("fetchsource");
                ruleParamDataSource.setDataSourceType(fetchSource);
                // Source "1" is entity mode, which maps each publisher data source id to
                // "propkey#propname"; any other source uses one query source with its field key
                // and name.
                if (HRStringUtils.equals("1", fetchSource)) {

                    DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("paramentitysubentry");
                    Map<Long, String> entityDsInfos = Maps.newHashMapWithExpectedSize(subEntry.size());
                    for (DynamicObject subEntryRow : subEntry) {
                        long entryPublisherId = subEntryRow.getLong("paramentity_publisherds.id");
                        String fieldKey = subEntryRow.getString("paramentity_propkey") + "#" + subEntryRow.getString("paramentity_propname");
                        // Duplicate publisher data source ids in the sub-entry keep the last row's
                        // field.
                        entityDsInfos.put(entryPublisherId, fieldKey);
                    }
                    // Every type-"1" event data source of the publisher that is not configured
                    // gets the placeholder "#" (empty key and name), so each one is listed.
                    // Example: sub-entry {10 → "a#A"} with event sources 10 and 11 gives {10 →
                    // "a#A", 11 → "#"}.
                    List<DynamicObject> publishEventDataSource = DynaDataSourceServiceHelper.getPublishEventDataSource(publisherId,
                            "1");
                    if (!CollectionUtils.isEmpty(publishEventDataSource)) {
                        for (DynamicObject dynamicObject : publishEventDataSource) {
                            long entryPublisherId = dynamicObject.getLong("id");
                            if (!entityDsInfos.containsKey(entryPublisherId)) {
                                entityDsInfos.put(entryPublisherId, "#");
                            }
                        }
                    }
                    ruleParamDataSource.setEntityDsInfos(entityDsInfos);
                } else {
                    long publisherSourceId = entryRow.getLong("publisherds.id");
                    String propKey = entryRow.getString("param_propkey");
                    String propName = entryRow.getString("param_propname");
                    ruleParamDataSource.setQuerySource(publisherSourceId);
                    ruleParamDataSource.setSourceFieldKey(propKey);
                    ruleParamDataSource.setSourceFieldName(propName);
                }
            } else {
                long formulaId = entryRow.getLong("dynaformula.id");
                ruleParamDataSource.setDynaFormulaId(formulaId);
            }
            // The whole RuleParamDataSource bean is serialized with fastjson and stored under the
            // scene id.
            assignDsInfo.put(sceneId, JSONArray.toJSONString(ruleParamDataSource));
        }
        return assignDsInfo;
    }

    /**
     * 打开动态公式页面
     *
     * @param formulaId   公式ID
     * @param ruleParamId 规则参数ID
     * @param publisherId 发布者ID
     * @param targetKey   视图容器key
     * @param formView    form
     */
    public static void openDynaFormulaPage(Object formulaId, Long ruleParamId, Long publisherId, String targetKey, IFormView formView) {

        //打开动态公式界面
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hrcs_dynaformula");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The later setShowType call replaces Modal, so the form opens inside the container named
        // by targetKey.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        // formulaId must be a Long when it is not null; a non-zero id opens that formula record,
        // and null or 0 opens the form without a primary key.
        if (formulaId != null && (Long) formulaId != 0L) {
            showParameter.setPkId(formulaId);
        }
        // The publisher id and rule parameter id are handed to the formula form as custom
        // parameters.
        showParameter.setCustomParam("msgpublisher", publisherId);
        showParameter.setCustomParam("ruleParamId", ruleParamId);
        formView.showForm(showParameter);
    }

    /**
     * 打开注销用的动态公式页面
     *
     * @param formulaId   公式ID
     * @param ruleParamId 规则参数ID
     * @param targetKey   视图容器key
     * @param formView    form
     */
    public static void openCancelDynaFormulaPage(Object formulaId, Long ruleParamId, String targetKey, IFormView formView) {

        //打开动态公式界面
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hrcs_dynaformula");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        if (formulaId != null && (Long) formulaId != 0L) {
            showParameter.setPkId(formulaId);
        }
        // The "newCancel" flag replaces the publisher parameter that the assign variant passes.
        showParameter.setCustomParam("newCancel", "1");
        showParameter.setCustomParam("ruleParamId", ruleParamId);
        formView.showForm(showParameter);
    }

    /**
     * 查询源实体业务对象属性
     *
     * @param number 查询源实体标识
     * @return 业务对象属性
     */
    public static ArrayList<Map<String, Object>> getEntityFieldMap(String number) {

        ArrayList<Map<String, Object>> param = Lists.newArrayListWithCapacity(16);
        Map<String, String> entityFieldMap = RolePermLogServiceHelper.getEntityFieldMap(number);
        // Each key/value pair of the returned field map becomes a map with "fieldKey" and
        // "fieldName"; the order follows the returned map's iteration.
        for (Map.Entry<String, String> entityField : entityFieldMap.entrySet()) {
            HashMap<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(16);
            String fieldKey = entityField.getKey();
            String fieldName = entityField.getValue();
            fieldMap.put("fieldKey", fieldKey);
            fieldMap.put("fieldName", fieldName);
            param.add(fieldMap);
        }
        return param;
    }

    /**
     * 弹出查询条件选择属性-弹窗
     *
     * @param param         param
     * @param closeCallBack 回调
     * @param formView      formView
     */
    public static void showFieldForm(ArrayList<Map<String, Object>> param, CloseCallBack closeCallBack, IFormView formView) {
        ListShowParameter fsp = ShowFormHelper.createShowListForm("hrcs_chooseapifield", false, 0, true);//简单列表
        fsp.setCloseCallBack(closeCallBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The field list reaches the picker as a JSON string under "fieldParam", and the chosen
        // value returns through closeCallBack.
        fsp.setCustomParam("fieldParam", SerializationUtils.toJsonString(param));
        // setHasRight(true) marks the list as already authorized.
        fsp.setHasRight(true);
        formView.showForm(fsp);
    }


}
