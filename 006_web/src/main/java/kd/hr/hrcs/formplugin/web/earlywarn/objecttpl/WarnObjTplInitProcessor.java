/*
 * Reads an object template's query object (join entities, query fields, entity relations and
 * calculated fields) from the services into the page cache as JSON, then sets up the canvas custom
 * control and the data filter control from those cached strings. initData has to run first,
 * because initCustomControl and initDataFilter read the "queryFields", "entityRelations" and
 * "calculateFields" cache keys and not the database. Both initializers switch an edit page to view
 * status when the record is a system preset. initCustomControl finishes by writing the
 * "initCompleted" flag.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.filter.control.HRFilter;
import kd.bos.ext.hr.ruleengine.utils.RuleUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.AnobjFilterUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;

/**
 * 管理对象模板 初始化处理器：把模板的查询对象读入页面缓存，并据此初始化画布自定义控件与数据过滤控件。
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplInitProcessor extends WarnObjTplCommonProcessor {

    public WarnObjTplInitProcessor(HRDataBaseEdit basePlugin) {
        super(basePlugin);
    }

    /**
     * 加载当前模板的查询对象到页面缓存
     */
    public void initData() {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // A record that is not yet saved has no primary key, so 0L is used. A non-null key is cast
        // to Long.
        Long id = pkValue == null ? 0L : (Long) pkValue;
        // Passing a null newId means the data is loaded for the template itself, not copied.
        initData(id, null);
    }

    /**
     * 加载查询对象到页面缓存
     *
     * @param sourceId 读取数据的模板ID
     * @param newId 复制时新模板ID，为空表示不是复制
     */
    public void initData(Long sourceId, Long newId) {
        WarnObjTplService service = WarnObjTplService.getInstance();
        List<WarnJoinEntityBo> joinEntities = service.queryAndAssembleJoinEntities(sourceId);
        List<WarnQueryFieldBo> queryFields = service.queryAndAssembleQueryFields(sourceId);
        List<WarnEntityRelationBo> entityRelations = service.queryAndAssembleEntityRelations(sourceId);
        List<WarnCalFieldBo> calculateFields = WarnCalcFieldService.getInstance().loadAllFieldCalFieldsBySourceIdForBo(sourceId);
        // 关联实体挂上自己的关联关系
        for (WarnEntityRelationBo entityRelation : entityRelations) {
            joinEntities.stream().filter(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias()))
                    .findAny().ifPresent(entityBo -> entityBo.setEntityRelation(entityRelation));
        }
        // When copying, only records whose source is the object template are moved to the new id;
        // records from other sources keep their sourceId. For example, newId 123 sets sourceId
        // "123".
        if (newId != null) {
            // 复制：来源为对象模板的记录改挂到新模板上
            String newSourceId = String.valueOf(newId);
            joinEntities.stream().filter(bo -> WARN_OBJ_TPL.equals(bo.getSource())).forEach(bo -> bo.setSourceId(newSourceId));
            queryFields.stream().filter(bo -> WARN_OBJ_TPL.equals(bo.getSource())).forEach(bo -> bo.setSourceId(newSourceId));
            entityRelations.stream().filter(bo -> WARN_OBJ_TPL.equals(bo.getSource())).forEach(bo -> bo.setSourceId(newSourceId));
            calculateFields.stream().filter(bo -> WARN_OBJ_TPL.equals(bo.getSource())).forEach(bo -> bo.setSourceId(newSourceId));
        }
        // A copy is never checked for scene references, so it is always cached as "false".
        boolean refByScene = newId == null && service.isWarnObjRefByScene(sourceId);
        this.getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
        this.getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
        // The same list is also stored under a second key, which keeps the state as loaded even if
        // "queryFields" is written again later.
        this.getPageCache().put("originQueryFields", SerializationUtils.toJsonString(queryFields));
        this.getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));
        this.getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFields));
        this.getPageCache().put("warnObjRefByScene", String.valueOf(refByScene));

        // When copying, the referenced field aliases are looked up for the new id instead of the
        // source id.
        Set<String> refFieldAlias = service.getRefByFieldAliasCollection(newId == null ? sourceId : newId);
        FieldDefineService fieldDefineService = new FieldDefineService();
        fieldDefineService.setSetComplexType(true);
        // Both field caches are cleared before the freshly computed field tree is stored.
        this.getPageCache().remove("allFieldTreeNodes");
        this.getPageCache().remove("allQueryFields");
        this.setAllFieldsToCache(fieldDefineService.getEntityAllFields(WarnComplexObjTransferUtil.transferJoinEntityBos(joinEntities),
                WarnComplexObjTransferUtil.transferQueryFieldBos(queryFields), refFieldAlias));
    }

    /**
     * 初始化画布自定义控件（第2步：定义字段）
     */
    public void initCustomControl() {
        // Join entities come from the cache. The other lists stay empty when their cache key is
        // missing or empty.
        List<WarnJoinEntityBo> joinEntities = this.getAllJoinEntity();
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();
        List<String> selectedFieldKeys = Lists.newArrayListWithCapacity(10);
        String queryFieldsStr = this.getPageCache().get("queryFields");
        String entityRelationsStr = this.getPageCache().get("entityRelations");
        String calFieldsStr = this.getPageCache().get("calculateFields");
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // References are looked up by the current primary key, or by 0L when the record is
        // unsaved.
        Set<String> refFieldAlias = WarnObjTplService.getInstance().getRefByFieldAliasCollection(pkValue == null ? 0L : (Long) pkValue);
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            // Fields whose alias ends in ".id" are left unselected unless they belong to a virtual
            // entity. For example, "emp.name" is kept, "emp.id" is dropped, and a virtual-entity
            // "v.id" is kept.
            queryFields.stream().filter(field -> field.isVirtualEntityField() || !field.getFieldAlias().endsWith(".id"))
                    .forEach(field -> selectedFieldKeys.add(field.getFieldAlias()));
        }
        if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
            entityRelations = JSON.parseArray(entityRelationsStr, WarnEntityRelationBo.class);
        }
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            calculateFields = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
            // Only selected calculated fields are added to the keys. Those whose number is
            // referenced elsewhere are sent as disabled.
            calculateFields.stream().filter(WarnCalFieldBo::getSelected).forEach(field -> {
                if (refFieldAlias.contains(field.getFieldNumber())) {
                    field.setDisabled(Boolean.TRUE);
                }
                selectedFieldKeys.add(field.getFieldNumber());
            });
        }
        // Relations from the cached relation list are attached to their join entities using the
        // same alias match as initData.
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            entityRelations.stream().filter(relation -> HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias()))
                    .findAny().ifPresent(joinEntity::setEntityRelation);
        }
        FieldDefineService service = new FieldDefineService();
        service.setSetComplexType(true);
        List<FieldTreeNode> entityAllFields = service.getEntityAllFields(WarnComplexObjTransferUtil.transferJoinEntityBos(joinEntities),
                WarnComplexObjTransferUtil.transferQueryFieldBos(queryFields), refFieldAlias);
        // Only the field tree key is cleared here, while initData also clears "allQueryFields".
        this.getPageCache().remove("allFieldTreeNodes");
        this.setAllFieldsToCache(entityAllFields);
        List<DataSourceCloudBo> clouds = service.getDataSourceTree();

        // An edit page for a system-preset record is sent as VIEW. The status is also cached as
        // "pageStatus" for later reads.
        String status = this.getView().getFormShowParameter().getStatus().toString();
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT
                && Boolean.TRUE.equals(this.getModel().getValue("issyspreset"))) {
            status = OperationStatus.VIEW.toString();
        }
        this.getPageCache().put("pageStatus", status);
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "init");
        dataMap.put("status", status);
        dataMap.put("clouds", clouds);
        dataMap.put("entities", service.getAllEntities(clouds));
        dataMap.put("entityNodes", joinEntities);
        dataMap.put("fieldTreeNode", entityAllFields);
        dataMap.put("calFields", calculateFields);
        dataMap.put("selectedFieldKeys", selectedFieldKeys);
        dataMap.put("refFieldAliasList", this.getAllRefFieldAliasByCalField(calculateFields));
        // Merges every alias set referenced by the page's controls into one set and skips null
        // sets.
        dataMap.put("filterFieldAliasList", this.getAllControlRefFieldAlias().values().stream()
                .filter(set -> set != null).flatMap(Set::stream).collect(java.util.stream.Collectors.toSet()));
        dataMap.put("dataSource", "business");
        CustomControl customControl = (CustomControl) this.getView().getControl(CUSTOM_CONTROL);
        customControl.setData(dataMap);
        // The completion flag is written only after the control has received its init payload.
        this.getPageCache().put("initCompleted", "1");
    }

    /**
     * 初始化数据过滤控件（第3步）：参数取自已选查询字段，回显 datafilter 的值
     */
    public void initDataFilter() {
        // The filter parameters are built from the cached query fields after control types are
        // assigned to them.
        List<QueryFieldCommonBo> queryFieldBos = Lists.newArrayListWithExpectedSize(16);
        String queryFieldsStr = this.getPageCache().get("queryFields");
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFieldBos.addAll(JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class));
        }
        AnalyseObjectUtil.setFieldControlType(queryFieldBos);
        List<Map<String, String>> inputMap = AnobjFilterUtil.getParamList(queryFieldBos);
        // With no parameters the method returns here and leaves the filter control as it was.
        if (inputMap.isEmpty()) {
            return;
        }
        String value = (String) this.getModel().getValue("datafilter");
        HRFilter ruleCondition = (HRFilter) this.getView().getControl("hrfilterap");
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
        data.put("param", inputMap);
        // A saved condition is converted with getNewestConditionValue before it is sent.
        // "onlyUpdateWeb" is added only in that case.
        if (HRStringUtils.isNotEmpty(value)) {
            value = RuleUtil.getNewestConditionValue(value);
            data.put("value", value);
            data.put("onlyUpdateWeb", "true");
        }
        // setValue runs even when no condition is saved, and then receives the empty value
        // unchanged.
        ruleCondition.setValue(value);
        // The same preset rule as initCustomControl turns an edit page into view status for the
        // filter.
        String status = this.getView().getFormShowParameter().getStatus().toString();
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT
                && Boolean.TRUE.equals(this.getModel().getValue("issyspreset"))) {
            status = OperationStatus.VIEW.toString();
        }
        data.put("pageState", status);
        ruleCondition.updateControlData(data);
    }
}
