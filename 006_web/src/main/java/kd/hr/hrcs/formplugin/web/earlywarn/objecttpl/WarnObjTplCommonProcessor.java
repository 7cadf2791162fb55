/*
 * Reads and writes the template edit page's state for the other processors, using JSON kept in the
 * page cache and values on the data model. Four cache keys are involved: "joinEntities",
 * "originQueryFields", "queryFields" and "allFieldTreeNodes". setAllFieldsToCache must fill
 * "allFieldTreeNodes" before getAllFieldsForCalFieldPage returns any fields. setFieldLock gathers
 * field aliases referenced by the data filter, via getAllControlRefFieldAlias, and pushes them to
 * the custom control. Every view, model and cache access goes through the bound plugin, which
 * setPlugin can replace.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.earlywarn.WarnObjTplConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.enums.WarnSceneControlSceneEnum;

/**
 * 管理对象模板 编辑页通用处理类
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplCommonProcessor implements WarnObjTplConstants {

    public static final String CUSTOM_CONTROL = "customcontrolap";

    /**
     * Plugin whose view, model and page cache every method here uses; setPlugin rebinds all later
     * calls.
     */
    private HRDataBaseEdit basePlugin;

    public WarnObjTplCommonProcessor(HRDataBaseEdit basePlugin) {
        this.basePlugin = basePlugin;
    }

    /**
     * 从缓存中获取所有的数据查询实体
     * @return 数据查询实体
     */
    public List<WarnJoinEntityBo> getAllJoinEntity() {
        // An absent or empty "joinEntities" entry yields an immutable empty list, so callers must
        // not add to the result.
        List<WarnJoinEntityBo> warnJoinEntityBos = Collections.emptyList();
        String entityStr = this.getView().getPageCache().get("joinEntities");
        if (HRStringUtils.isNotEmpty(entityStr)) {
            warnJoinEntityBos = JSON.parseArray(entityStr, WarnJoinEntityBo.class);
        }
        return warnJoinEntityBos;
    }

    /**
     * 获取在单据上选中的查询字段
     * @param entityNodes 单据上设置的实体树节点信息
     * @return 查询字段
     */
    public List<WarnQueryFieldBo> getSelectedQueryFields(Object entityNodes) {
        // Null entity nodes give an immutable empty list without touching the cache.
        if (entityNodes == null) {
            return Collections.emptyList();
        }
        String queryFieldsStr = this.getView().getPageCache().get("originQueryFields");
        Map<String, WarnQueryFieldBo> queryFieldMap = Collections.emptyMap();
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            List<WarnQueryFieldBo> WarnQueryFieldBos = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            // Cached fields are indexed by alias so settings stored earlier can be reused; two
            // cached fields with the same alias make Collectors.toMap throw IllegalStateException.
            queryFieldMap = WarnQueryFieldBos.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        }
        List<WarnQueryFieldBo> selectedQueryFields = Lists.newArrayListWithCapacity(10);
        // The nodes are serialized and re-parsed as a flat list; children are not walked here, so
        // only top-level entries are examined.
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(SerializationUtils.toJsonString(entityNodes), FieldTreeNode.class);
        for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
            // A node counts only when it is both selected and marked as a field; entity nodes are
            // skipped even if selected.
            if (fieldTreeNode.getSelected() && fieldTreeNode.getField()) {
                // Reusing the cached object keeps any properties not set below; the tree node's
                // values overwrite the rest, with fieldNumber and fieldAlias both taking the
                // alias.
                WarnQueryFieldBo warnQueryFieldBo = queryFieldMap.get(fieldTreeNode.getFieldAlias());
                if (warnQueryFieldBo == null) {
                    warnQueryFieldBo = new WarnQueryFieldBo();
                }
                warnQueryFieldBo.setFieldName(fieldTreeNode.getName());
                warnQueryFieldBo.setFieldNumber(fieldTreeNode.getFieldAlias());
                warnQueryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                warnQueryFieldBo.setEntityName(fieldTreeNode.getEntityName());
                warnQueryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                warnQueryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
                warnQueryFieldBo.setValueType(fieldTreeNode.getValueType());
                warnQueryFieldBo.setComplexType(fieldTreeNode.getComplexType());
                warnQueryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());
                warnQueryFieldBo.setBaseDataIdType(fieldTreeNode.getBaseDataIdType());
                selectedQueryFields.add(warnQueryFieldBo);
            }
        }
        return selectedQueryFields;
    }

    /**
     * 获取计算字段页面使用的所有可用字段
     * @param fieldNodes 查询结果字段
     * @return 所有可用字段
     */
    public List<Map<String, Object>> getAllFieldsForCalFieldPage(Object fieldNodes) {
        String allTreeNodeStr = this.getView().getPageCache().get("allFieldTreeNodes");
        // Nothing is offered until setAllFieldsToCache has stored the field list.
        if (allTreeNodeStr == null) {
            return Collections.emptyList();
        }
        List<String> selectedNodeAlias = Collections.emptyList();
        if (fieldNodes != null) {
            List<FieldTreeNode> selectedNodes = JSON.parseArray(SerializationUtils.toJsonString(fieldNodes), FieldTreeNode.class);
            // Aliases of the given nodes are what mark an entry as selected in the result.
            selectedNodeAlias = selectedNodes.stream().map(FieldTreeNode::getFieldAlias).collect(Collectors.toList());
        }
        List<Map<String, Object>> fields = Lists.newArrayListWithCapacity(10);
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allTreeNodeStr, FieldTreeNode.class);
        for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
            // Id sub-fields are excluded, e.g. path "org.id" is dropped while "org.name" is kept.
            if (fieldTreeNode.getField() && !fieldTreeNode.getFieldPath().endsWith(".id")) {
                // Each entry carries fieldName, fieldNumber (the alias), valueType and isSelected,
                // plus baseDataNum and enumEntityNum only when non-empty.
                Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(6);
                fieldMap.put("fieldName", fieldTreeNode.getName());
                fieldMap.put("fieldNumber", fieldTreeNode.getFieldAlias());
                fieldMap.put("valueType", fieldTreeNode.getValueType());
                if (HRStringUtils.isNotEmpty(fieldTreeNode.getBaseDataNum())) {
                    fieldMap.put("baseDataNum", fieldTreeNode.getBaseDataNum());
                }
                if (HRStringUtils.isNotEmpty(fieldTreeNode.getEnumEntityNum())) {
                    fieldMap.put("enumEntityNum", fieldTreeNode.getEnumEntityNum());
                }
                fieldMap.put("isSelected", selectedNodeAlias.contains(fieldTreeNode.getFieldAlias()));
                fields.add(fieldMap);
            }
        }
        return fields;
    }

    /**
     * 获取所有计算字段
     * @param calFields 计算字段
     * @return 所有计算字段
     */
    public List<WarnCalFieldBo> getAllCalculateFields(Object calFields) {
        if (calFields == null) {
            return Collections.emptyList();
        }
        // Null gives an immutable empty list; otherwise the value is round-tripped through JSON
        // into calculated field objects.
        return JSON.parseArray(SerializationUtils.toJsonString(calFields), WarnCalFieldBo.class);
    }

    /**
     * 获取所有使用到的查询字段
     * @param calFields 计算字段
     * @return 所有使用到的查询字段
     */
    public List<String> getAllRefFieldAliasByCalField(List<WarnCalFieldBo> calFields) {
        // Entity refs are de-duplicated per calculated field only, so the result can repeat
        // aliases across fields. E.g. A refs {"p.name","p.id"} plus calculated field "c1" gives
        // ["p.name","c1"].
        List<String> refFieldAliasList = Lists.newArrayListWithCapacity(10);
        calFields.forEach(field -> {
           refFieldAliasList.addAll(field.getRefEntityFields().stream().filter(fieldAlias -> !fieldAlias.endsWith(".id")).collect(Collectors.toSet()));
            for (WarnCalFieldBo refCalculateField : field.getRefCalculateFields()) {
                refFieldAliasList.add(refCalculateField.getFieldNumber());
            }
        });
        return refFieldAliasList;
    }

    /**
     * 获取所有控件引用的所有查询字段字段
     * @return Map <界面枚举 ，查询字段字段Set>
     */
    public Map<WarnSceneControlSceneEnum, Set<String>> getAllControlRefFieldAlias() {
        // Only the DATA_FILTER entry is filled, and it is always present, holding an empty set
        // when no filter is saved.
        Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap = Maps.newHashMapWithExpectedSize(3);
        Set<String> dataFilterRefFieldAlias = Sets.newHashSetWithExpectedSize(16);
        String dataFilter = (String) this.getModel().getValue("datafilter");
        if (HRStringUtils.isNotEmpty(dataFilter)) {
            RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
            // The filter is stored as rule-condition JSON; each condition's param is compared with
            // the query fields' filter params.
            List<String> paramList = conditionInfo.getConditionList().stream().map(ConditionInfo::getParam).collect(Collectors.toList());
            // Matching uses the "queryFields" cache entry, not "originQueryFields".
            String queryFieldsStr = this.getView().getPageCache().get("queryFields");
            if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
                List<WarnQueryFieldBo> WarnQueryFieldBoList = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
                dataFilterRefFieldAlias.addAll(WarnQueryFieldBoList
                        .stream()
                        .filter(WarnQueryFieldBo -> paramList
                                .contains(WarnQueryFieldBo
                                .getHRFilterParam()))
                        .map(QueryFieldCommonBo::getFieldAlias)
                        .collect(Collectors.toList()));
            }
        }
        refFieldAliasMap.put(WarnSceneControlSceneEnum.DATA_FILTER, dataFilterRefFieldAlias);
        return refFieldAliasMap;
    }

    /**
     * 将所有实体字段添加到缓存中
     * @param entityAllFields 所有字段
     */
    public void setAllFieldsToCache(List<FieldTreeNode> entityAllFields) {
        // New nodes are appended to any cached list without removing duplicates, so calling twice
        // with the same fields stores them twice.
        String allFieldTreeNodesStr = this.getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isNotEmpty(allFieldTreeNodesStr)) {
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allFieldTreeNodesStr, FieldTreeNode.class);
            entityAllFields.forEach(field -> addFieldTreeNode(field, fieldTreeNodes));
            this.getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        } else {
            List<FieldTreeNode> allFieldTreeNodes = Lists.newArrayListWithCapacity(10);
            entityAllFields.forEach(field -> addFieldTreeNode(field, allFieldTreeNodes));
            this.getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(allFieldTreeNodes));
        }
    }

    /**
     * Depth-first walk that flattens the tree: a parent is visited before its children, and
     * non-field nodes are not added but their children still are.
     */
    private void addFieldTreeNode(FieldTreeNode node, List<FieldTreeNode> allFieldTreeNodes) {
        if (node.getField()) {
            allFieldTreeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                addFieldTreeNode(child, allFieldTreeNodes);
            }
        }
    }

    /**
     * 设置被引用字段锁定
     */
    public void setFieldLock() {
        // Same as passing null: aliases from every scene are locked.
        this.setFieldLock(null);
    }

    /**
     * 设置被引用字段锁定
     * @param ignoreEnum 需要忽略的枚举
     */
    public void setFieldLock(List<WarnSceneControlSceneEnum> ignoreEnum) {
        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias = this.getAllControlRefFieldAlias();
        for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
            Set<String> value = entry.getValue();
            // A null ignore list includes all scenes; null alias sets are skipped.
            if (value != null && (ignoreEnum == null || !ignoreEnum.contains(entry.getKey()))) {
                refFieldAlias.addAll(value);
            }
        }
        // The payload names the method "updateFilterFieldAliasList" and carries the union of
        // aliases; it is pushed to the control through setData.
        CustomControl customcontrol = (CustomControl) this.getView().getControl(CUSTOM_CONTROL);
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "updateFilterFieldAliasList");
        dataMap.put("filterFieldAliasList", refFieldAlias);
        customcontrol.setData(dataMap);
    }

    public IFormView getView() {
        return basePlugin.getView();
    }

    public IDataModel getModel() {
        // The model is taken from the plugin's current view, so it follows setPlugin.
        return basePlugin.getView().getModel();
    }

    public IPageCache getPageCache() {
        // Cache is read through the plugin here, while the other methods reach it via
        // getView().getPageCache().
        return basePlugin.getPageCache();
    }

    public HRDataBaseEdit getPlugin() {
        return basePlugin;
    }
    
    public void setPlugin(HRDataBaseEdit plugin) {
        this.basePlugin = plugin;
    }

}
