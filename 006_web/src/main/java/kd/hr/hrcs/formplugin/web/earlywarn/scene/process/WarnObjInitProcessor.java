/*
 * Loads a warning scene's query-object data into the page cache and feeds it to the form's custom
 * controls. initCacheData reads the scene's join entities, query fields, entity relations and
 * calculated fields, attaches each relation to its join entity, stores them as JSON under fixed
 * page-cache keys and rebuilds the all-fields cache. initCustomControl, initDataFilter and
 * initCommonCondition read those keys back and push data to the object designer, the filter
 * control and the common-condition control. Each reader treats a missing key as empty data, so
 * calling them before initCacheData gives empty controls rather than errors.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.filter.control.HRFilter;
import kd.bos.ext.hr.ruleengine.utils.RuleUtil;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.AnobjFilterUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnCommonConditionUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneComConditionConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnCommonConditionReturnVo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.enums.WarnSceneControlSceneEnum;
import kd.hr.hrcs.formplugin.web.earlywarn.utils.FilterOperatorUtils;

/**
 * Each public method here reads the shared page cache and model of the plugin passed to the
 * constructor, so it only works while that form view is open.
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjInitProcessor extends WarnObjCommonProcessor implements WarnSceneComConditionConstants{
    public WarnObjInitProcessor(WarnSceneCommonEdit plugin) {
        super(plugin);
    }

    /**
     * 加载缓存数据
     */
    public void initCacheData(Object newId) {
        // A non-null newId marks a save-as and becomes the new source id of the scene's own
        // records, while id stays the primary key of the scene as loaded.
        DynamicObject sceneDy = this.getModel().getDataEntity();
        Object id = sceneDy.getPkValue();
        // 查询对象模板
        DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");

        // Without a template, all six object keys are removed, so the later readers find empty
        // strings and fall back to empty lists.
        if (objTplDy == null) {
            // 查询对象模板为空，直接清空页面缓存所有字段
            this.getView().getPageCache().remove("joinEntities");
            this.getView().getPageCache().remove("queryFields");
            this.getView().getPageCache().remove("originQueryFields");
            this.getView().getPageCache().remove("entityRelations");
            this.getView().getPageCache().remove("calculateFields");
            this.getView().getPageCache().remove("warnObjRefByScheme");
        } else {
            WarningSceneService sceneService = WarningSceneService.getInstance();
            // 查询当前场景所有关联实体记录
            List<WarnJoinEntityBo> joinEntities = sceneService.queryAllJoinEntitiesAndAssemble(sceneDy);
            // 查询当前场景所有查询字段记录
            List<WarnQueryFieldBo> queryFields = sceneService.queryAllQueryFieldsAndAssemble(sceneDy);
            // 查询当前场景所有实体关联关系记录
            List<WarnEntityRelationBo> entityRelations = sceneService.queryAllEntityRelationsAndAssemble(sceneDy);
            // 合并查询实体与实体关联关系之间的关系
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                // A relation goes to the first entity whose alias equals the relation's join
                // alias; if no entity matches, the relation stays unattached, and if several
                // match, only one receives it.
                joinEntities.stream().filter(entityBo -> HRStringUtils
                        .equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias()))
                        .findAny().ifPresent(entityBo -> entityBo.setEntityRelation(entityRelation));
            }
            // 处理右连接. 将右连接替换为无连接
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                // This runs after the relations are attached, so an entity whose relation was a
                // RightJoin now sees a null join type there as well.
                if (HRStringUtils.equals(entityRelation.getJoinType(), "RightJoin")) {
                    entityRelation.setJoinType(null);
                }
            }

            // On save-as, only records whose source is "warnscene" are re-pointed. For example,
            // newId 123 becomes sourceId "123", and records from other sources keep their ids.
            if (newId != null) {    //另存为
                //另存为时更新来源id，当前场景id
                for (WarnJoinEntityBo warnJoinEntityBo : joinEntities) {
                    if ("warnscene".equals(warnJoinEntityBo.getSource())) {
                        warnJoinEntityBo.setSourceId(String.valueOf(newId));
                    }
                }
                for (WarnQueryFieldBo warnQueryFieldBo : queryFields) {
                    if ("warnscene".equals(warnQueryFieldBo.getSource())) {
                        warnQueryFieldBo.setSourceId(String.valueOf(newId));
                    }
                }
                for (WarnEntityRelationBo warnEntityRelationBo : entityRelations) {
                    if ("warnscene".equals(warnEntityRelationBo.getSource())) {
                        warnEntityRelationBo.setSourceId(String.valueOf(newId));
                    }
                }
            }

            // 查询当前场景所有计算字段记录
            WarnCalcFieldService calFieldService = WarnCalcFieldService.getInstance();
            // Calculated fields are loaded from the scene entity and are not re-pointed to newId
            // like the three lists above.
            List<WarnCalFieldBo> calculateFields = calFieldService.loadSceneAllFieldCalFieldsBySourceIdForBo(sceneDy);
            //是否被预警方案引用，true:被引用；false:不被引用
            boolean warnObjRefByScheme = sceneService.isWarnObjRefByScheme(id);
            // The same query-field list is stored twice: "queryFields" is the working copy and
            // "originQueryFields" keeps the loaded state for later comparison.
            this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
            this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
            this.getView().getPageCache().put("originQueryFields", SerializationUtils.toJsonString(queryFields));
            this.getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));
            this.getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFields));
            // Stored as the string "true" or "false".
            this.getView().getPageCache().put("warnObjRefByScheme", String.valueOf(warnObjRefByScheme));
            // 初始化所有字段放入缓存
            FieldDefineService service = new FieldDefineService();
            service.setSetComplexType(true);
            // 基础引用字段别名
            Set<String> refByReportFieldAliasList = WarningSceneService.getInstance().getRefBySchemeFieldAliasCollection((Long) id);
            // 清除已缓存的全部字段数据
            this.getView().getPageCache().remove("allFieldTreeNodes");
            this.getView().getPageCache().remove("allQueryFields");
            // The warning BOs are converted to the common field types, and the reference alias set
            // lets the service mark fields that schemes depend on.
            this.setAllFieldsToCache(service.getEntityAllFields(WarnComplexObjTransferUtil.transferJoinEntityBos(joinEntities), WarnComplexObjTransferUtil.transferQueryFieldBos(queryFields), refByReportFieldAliasList));
        }
    }

    /**
     * 加载通用条件控件数据
     *
     * @param methodName initControl：生命周期-初始化方法; reRenderControl：重新加载FieldTreeNode数据动作; reRenderControlAndClearCondition ：保存|删除动作（重新加载comboItem数据项，清空条件数据）
     */
    public void initCommonCondition(String methodName) {
        // The query and calculated fields are filled in for every method name. An unknown name
        // leaves the method unset but still sends fields, languages, operators and status.
        WarnCommonConditionReturnVo conditionReturnVo = new WarnCommonConditionReturnVo();
        // 设置查询字段与计算字段数据
        this.setSceneObjFields(conditionReturnVo);
        if ("initControl".equals(methodName)) {
            // 初始化方法
            conditionReturnVo.setInit(true);
            // 生命周期方法名称
            conditionReturnVo.setMethod("initControl");

            // 获取控件字段条件数据回显
            String commonConditionJson = (String) this.getModel().getValue("commoncondition");
            // Saved conditions are only replayed on initial load; re-render calls send the field
            // definitions without condition data.
            if (HRStringUtils.isNotEmpty(commonConditionJson)) {
                List<WarnCommonConditionBo> warnSceneCommonConditionBos = JSONArray
                        .parseArray(commonConditionJson, WarnCommonConditionBo.class);
                // 重新设置条件数据中的禁用以及预警方案方案名称。key=搜索条件特征值，value=条件关联方案名称数据
                Map<String, List<String>> referencedData = WarnCommonConditionUtils.getReferCommonConditionToSchemeName(this.getModel().getDataEntity().getLong("id"));
                // 重新判断所有条件，对已经生成方案且关联了条件的特征值进行锁定。
                for (WarnCommonConditionBo conditionBo : warnSceneCommonConditionBos) {
                    // 禁用（锁定）状态：1.筛选条件数据特征值不为空；2.被预警方案方案名称数据key包含该筛选条件特征值
                    conditionBo.setLock(HRStringUtils.isNotEmpty(conditionBo.getRuleValueUnique())
                            && referencedData.containsKey(conditionBo.getRuleValueUnique()));
                }
                // 将所有通用搜索条件设置到通用控件中进行赋值渲染
                conditionReturnVo.setConditionBos(warnSceneCommonConditionBos);
            }

        } else if ("reRenderControl".equals(methodName)) {
            // 重新赋值定义
            conditionReturnVo.setMethod("reRenderControl");
        } else if ("reRenderControlAndClearCondition".equals(methodName)) {
            conditionReturnVo.setMethod("reRenderControlAndClearCondition");
        }

        // 赋值多语环境
        conditionReturnVo.setEnabledLang(InteServiceHelper.getEnabledLang());
        // 赋值操作符选项。 operatorMap.key =基础字段类型唯一标识; operatorMap.value =该基础字段类型对应的有效的操作符列表
        conditionReturnVo.setOperatorMap(FilterOperatorUtils.getAllOperatorMap());
        CustomControl conditionControl = (CustomControl) this.getView().getControl("hrwarnscene");
        // The page status is sent by enum name so the front end can decide whether conditions are
        // editable.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        conditionReturnVo.setStatus(status.name());
        conditionControl.setData(conditionReturnVo);
    }

    /**
     * 加载数据筛选控件
     */
    public void initDataFilter() {
        // The cached flat list is preferred; otherwise it is built from the cached field tree. If
        // neither exists, the method returns and the filter control is left untouched.
        List<QueryFieldCommonBo> WarnQueryFieldBos = Lists.newArrayListWithExpectedSize(16);
        // 格式化filter数据
        String allQueryFieldStr = this.getView().getPageCache().get("allQueryFields");
        if (HRStringUtils.isNotEmpty(allQueryFieldStr)) {
            WarnQueryFieldBos = JSON.parseArray(allQueryFieldStr, QueryFieldCommonBo.class);
        } else {
            String fieldTreeNodeStr = this.getView().getPageCache().get("allFieldTreeNodes");
            if (HRStringUtils.isEmpty(fieldTreeNodeStr)) {
                return;
            }
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);
            // Only the top-level nodes of the tree are copied; child nodes are not flattened into
            // the list.
            for (FieldTreeNode node : fieldTreeNodes) {
                QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
                queryFieldCommonBo.setEntityName(node.getEntityName());
                queryFieldCommonBo.setEntityNumber(node.getEntityNumber());
                queryFieldCommonBo.setFieldName(node.getName());
                queryFieldCommonBo.setFieldAlias(node.getFieldAlias());
                queryFieldCommonBo.setFieldPath(node.getFieldPath());
                queryFieldCommonBo.setValueType(node.getValueType());
                queryFieldCommonBo.setComplexType(node.getComplexType());
                queryFieldCommonBo.setControlType(node.getControlType());
                queryFieldCommonBo.setVirtualEntityField(false);
                WarnQueryFieldBos.add(queryFieldCommonBo);
            }
            // The built list is cached, so later calls skip the conversion until initCacheData
            // removes the key again.
            this.getView().getPageCache().put("allQueryFields", SerializationUtils.toJsonString(WarnQueryFieldBos));
        }
        // Control types must be set before building the parameter list, which the filter control
        // uses to render each field.
        AnalyseObjectUtil.setFieldControlType(WarnQueryFieldBos);

        List<Map<String, String>> inputMap = AnobjFilterUtil.getParamList(WarnQueryFieldBos);
        // No usable parameters means there is nothing to filter on, so the control keeps its
        // current state.
        if (inputMap.isEmpty()) {
            return;
        }
        // 格式化value
        String value = (String) this.getModel().getValue("datafilter");
        // 参照规则引擎
        HRFilter ruleCondition = (HRFilter) this.getPlugin().getControl("hrfilterap");
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
        data.put("param", inputMap);
        // The stored condition is upgraded to the newest rule format before it is echoed back;
        // "onlyUpdateWeb" is only sent when there is a value.
        if (StringUtils.isNotEmpty(value)) {
            // 回显数据
            value = RuleUtil.getNewestConditionValue(value);
            data.put("value", value);
            data.put("onlyUpdateWeb", "true");
        }
        ruleCondition.setValue(value);

        // A system-preset scene opened for editing is shown read-only as VIEW. The "issyspreset"
        // value must not be null, or the unboxing throws.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT
                && (Boolean) this.getModel().getValue("issyspreset")) {
            data.put("pageState", OperationStatus.VIEW.toString());
        } else {
            data.put("pageState", this.getView().getFormShowParameter().getStatus().toString());
        }

        ruleCondition.updateControlData(data);
    }

    /**
     * 初始化页面自定义控件
     */
    public void initCustomControl() {
        // The defaults are immutable empty lists, so a missing cache key yields empty designer
        // data; they are only replaced by parsed lists, never modified in place.
        List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
        // 查询字段
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        // 实体关联关系
        List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
        // 计算字段
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();
        // 全部字段
        List<FieldTreeNode> entityAllFields = Lists.newArrayListWithCapacity(10);
        String joinEntitiesStr = this.getView().getPageCache().get("joinEntities");
        String queryFieldsStr = this.getView().getPageCache().get("queryFields");
        String entityRelationsStr = this.getView().getPageCache().get("entityRelations");
        String calFieldsStr = this.getView().getPageCache().get("calculateFields");
        // 已选的字段key
        List<String> selectedFieldKeys = Lists.newArrayListWithCapacity(10);
        // 基础引用字段别名
        Set<String> refByReportFieldAliasList = WarningSceneService.getInstance().getRefBySchemeFieldAliasCollection((Long) this.getModel().getValue("id"));

        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
        }
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            // Virtual fields are always selected; other fields are selected unless their alias
            // ends with ".id". For example, "org.name" is kept and "org.id" is skipped. A
            // non-virtual field with a null alias would throw here.
            queryFields.stream().filter(queryField ->
                    queryField.isVirtualEntityField() || !queryField.getFieldAlias().endsWith(".id")).forEach(queryField -> selectedFieldKeys.add(queryField.getFieldAlias()));
        }

        if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
            entityRelations = JSON.parseArray(entityRelationsStr, WarnEntityRelationBo.class);
        }
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            calculateFields = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
            // Only calculated fields flagged as selected are added. Those whose number a scheme
            // refers to are disabled so they cannot be removed, but they still count as selected.
            calculateFields.stream().filter(WarnCalFieldBo::getSelected).forEach(field -> {
                // 引用字段禁用标识
                if (refByReportFieldAliasList.contains(field.getFieldNumber())) {
                    field.setDisabled(Boolean.TRUE);
                }
                selectedFieldKeys.add(field.getFieldNumber());
            });
        }

        //服务端属性字段转换为控件所需属性
        FieldDefineService service = new FieldDefineService();
        service.setSetComplexType(true);
        // The tree is rebuilt from the cached lists rather than reused, so it reflects the current
        // join entities and query fields.
        entityAllFields = service.getEntityAllFields(WarnComplexObjTransferUtil.transferJoinEntityBos(joinEntities), WarnComplexObjTransferUtil.transferQueryFieldBos(queryFields), refByReportFieldAliasList);
        //设置缓存
        this.setAllFieldsToCache(entityAllFields);

        FieldDefineService fieldDefineService = new FieldDefineService();
        // datasource tree
        List<DataSourceCloudBo> dataSourceCloudBos = fieldDefineService.getDataSourceTree();

        Map<String, Object> dataMap = assembleData(dataSourceCloudBos, joinEntities, entityRelations, entityAllFields, calculateFields, selectedFieldKeys);

        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        customcontrol.setData(dataMap);
        // The flag is written only after the designer has received its data, so other code can
        // tell that initialization has finished.
        this.getView().getPageCache().put("initCompleted", "1");
    }

    /**
     * 组装Data
     *
     * @param selectedFieldKeys 已选字段id
     */
    private Map<String, Object> assembleData(List<DataSourceCloudBo> clouds,
            List<WarnJoinEntityBo> joinEntities,
            List<WarnEntityRelationBo> entityRelations, List<FieldTreeNode> entityAllFields,
            List<WarnCalFieldBo> calculateFields, List<String> selectedFieldKeys) {
        // 合并实体关联关系
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            // Only entities of type "sub" get a relation attached here, using the first relation
            // whose join alias matches.
            if (HRStringUtils.equals(joinEntity.getType(), "sub")) {
                entityRelations.stream()
                        .filter(relation -> HRStringUtils
                                .equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias()))
                        .findAny().ifPresent(joinEntity::setEntityRelation);
            }
        }

        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);

        // The effective status follows the same preset rule as the data filter and is cached as
        // "pageStatus" for later handlers.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String statusParam = status.toString();
        if (status == OperationStatus.EDIT && (Boolean) this.getModel().getValue("issyspreset")) {
            statusParam = OperationStatus.VIEW.toString();
        }
        this.getView().getPageCache().put("pageStatus", statusParam);
        dataMap.put("status", statusParam);
        dataMap.put("entityNodes", joinEntities);
        dataMap.put("clouds", clouds);

        // In VIEW mode, every tree node down to the leaves and every calculated field is disabled,
        // so the designer allows no edits.
        if (HRStringUtils.equals(statusParam, OperationStatus.VIEW.toString())) {
            entityAllFields.forEach(this::disableFieldTreeNode);
            calculateFields.forEach(field -> field.setDisabled(Boolean.TRUE));
        }

        dataMap.put("fieldTreeNode", entityAllFields);
        dataMap.put("calFields", calculateFields);
        // 包含的引用计算字段数据
        List<String> refFieldAliasList = this.getAllRefFieldAliasByCalField(calculateFields);
        // 设置引用字段别名数据（查询对象右键：设计引用计算字段所用到的查询字段，不可删除）
        dataMap.put("refFieldAliasList", refFieldAliasList);

        // 设置所有地方引用的查询字段别名（查询对象右键：其他引用不可删除）
        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        // The alias sets of all controls are merged into one set. Null sets are skipped, and
        // duplicates collapse.
        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias = this.getAllControlRefFieldAlias();
        for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
            Set<String> value = entry.getValue();
            if (value != null) {
                refFieldAlias.addAll(value);
            }
        }
        dataMap.put("filterFieldAliasList", refFieldAlias);

        dataMap.put("selectedFieldKeys", selectedFieldKeys);
        dataMap.put("method", "init");
        dataMap.put("isReport", Boolean.TRUE);
        FieldDefineService fieldDefineService = new FieldDefineService();
        // The entity list is derived from the same cloud tree that was sent as "clouds", so both
        // stay consistent.
        dataMap.put("entities", fieldDefineService.getAllEntities(clouds));

        // 设置控件使用的数据源，business:存储库上的数据实体
        String dataSource = "business";
        dataMap.put("dataSource", dataSource);
        return dataMap;
    }

    /**
     * Disables the node and then its subtree depth-first; a null child list ends the recursion for
     * that branch.
     */
    private void disableFieldTreeNode(FieldTreeNode node) {
        node.setDisabled(Boolean.TRUE);
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                disableFieldTreeNode(child);
            }
        }
    }

    /**
     * 设置对象字段（查询、计算）
     */
    private void setSceneObjFields(WarnCommonConditionReturnVo conditionReturnVo) {
        // 设置查询字段数据
        String queryFieldsStr = this.getPageCache().get("queryFields");
        // Enum combo items are filled before the type rewrites below, so they are built from the
        // stored complex types.
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            List<WarnQueryFieldBo> queryFieldBos = JSON.parseArray(queryFieldsStr,
                    WarnQueryFieldBo.class);
            WarningSceneService sceneService = WarningSceneService.getInstance();
            // 设置查询字段枚举combo.items值
            sceneService.setQueryFieldEnumComboItems(queryFieldBos);
            for (WarnQueryFieldBo queryFieldBo : queryFieldBos) {
                String complexType = queryFieldBo.getComplexType();
                // Administrative-organisation and historical base-data fields are handed to the
                // condition control as ordinary base data.
                if (FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                        || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType)) {
                    // 行政组织、历史基础资料类型按基础资料类型处理
                    queryFieldBo.setComplexType(FieldComplexType.BASE_DATA.getValue());
                }
                // 控件类型为空且字段别名以.id结尾时，按基础资料控件处理
                String controlType = queryFieldBo.getControlType();
                // A field without a control type whose alias ends with ".id" is treated as a
                // base-data control. For example, "dept.id" gets BASE_DATA, while "dept.name"
                // keeps an empty control type.
                if (HRStringUtils.isEmpty(controlType)) {
                    String fieldAlias = queryFieldBo.getFieldAlias();
                    if (HRStringUtils.isNotEmpty(fieldAlias) && fieldAlias.endsWith(".id")) {
                        queryFieldBo.setControlType(FieldControlType.BASE_DATA.getValue());
                    }
                }
            }
            conditionReturnVo.setQueryFieldBos(queryFieldBos);
        }
        // 设置计算字段数据
        String calFieldsStr = this.getPageCache().get("calculateFields");
        // Calculated fields are passed through unchanged; if the key is empty, the return object
        // keeps no calculated fields.
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            List<WarnCalFieldBo> calFieldBos = JSON.parseArray(calFieldsStr,
                    WarnCalFieldBo.class);
            conditionReturnVo.setCalFieldBos(calFieldBos);
        }
    }
}
