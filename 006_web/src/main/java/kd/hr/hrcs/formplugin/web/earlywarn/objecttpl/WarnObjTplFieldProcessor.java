/*
 * Edits the cached selected query fields under queryFields, using allFieldTreeNodes (the cached
 * field tree of the canvas's entities) to look up nodes. Renaming takes two steps through a modal
 * dialog whose return is applied by setFieldNewName and echoed to the canvas. setBaseDataIdFields,
 * setFieldControlType and setFieldComplexType each read queryFields, change it and write it back,
 * so each one sees the results of whichever of them ran before it.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 管理对象模板 字段处理器：已选查询字段的改名、基础资料ID字段以及控件类型、内容类型的补全。
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplFieldProcessor extends WarnObjTplCommonProcessor {

    public WarnObjTplFieldProcessor(HRDataBaseEdit basePlugin) {
        super(basePlugin);
    }

    /**
     * 打开字段改名页面，关闭后由 setFieldNewName 写回
     */
    public void openModifyFieldPage(CustomEventArgs args) {
        JSONObject eventArgs = JSON.parseObject(args.getEventArgs());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbp_modifyfieldname");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog receives the field's alias and its current name from the canvas event.
        showParameter.setCustomParam("fieldAlias", eventArgs.getString("fieldAlias"));
        showParameter.setCustomParam("fieldName", eventArgs.getString("fieldName"));
        showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "hbp_modifyfieldname"));
        this.getView().showForm(showParameter);
    }

    /**
     * 字段改名页面返回：{fieldAlias, fieldName}，改写缓存中的查询字段名称并通知画布
     */
    public void setFieldNewName(Object returnData) {
        // The returned data may be a JSON string or an object; an object is serialized first.
        JSONObject data = JSON.parseObject(returnData instanceof String ? (String) returnData : SerializationUtils.toJsonString(returnData));
        String fieldAlias = data.getString("fieldAlias");
        String fieldName = data.getString("fieldName");
        List<WarnQueryFieldBo> queryFields = getCachedQueryFields();
        // Every cached field with that alias is renamed, and the new name is wrapped as a
        // LocaleString.
        queryFields.stream().filter(field -> HRStringUtils.equals(field.getFieldAlias(), fieldAlias))
                .forEach(field -> field.setFieldName(new LocaleString(fieldName)));
        this.getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(3);
        dataMap.put("method", "modifyFieldName");
        dataMap.put("fieldAlias", fieldAlias);
        dataMap.put("fieldName", fieldName);
        CustomControl customControl = (CustomControl) this.getView().getControl(CUSTOM_CONTROL);
        customControl.setData(dataMap);
    }

    /**
     * 为已选的基础资料子字段补上该基础资料的 ID 字段（如选了 org.name 则补 org.id），查询时据此取到 ID
     *
     * @param virtualEntity 数据来源是否为虚拟实体
     */
    public void setBaseDataIdFields(boolean virtualEntity) {
        List<WarnQueryFieldBo> queryFields = getCachedQueryFields();
        String allNodesStr = this.getPageCache().get("allFieldTreeNodes");
        // Without selected fields or a cached field tree there is nothing to look up, and the
        // cache is left untouched.
        if (queryFields.isEmpty() || HRStringUtils.isEmpty(allNodesStr)) {
            return;
        }
        // Nodes are keyed by alias; when an alias repeats, the first node is kept.
        Map<String, FieldTreeNode> allNodes = JSON.parseArray(allNodesStr, FieldTreeNode.class).stream()
                .collect(Collectors.toMap(FieldTreeNode::getFieldAlias, Function.identity(), (x, y) -> x));
        // selectedAlias also prevents duplicates: add returns false for an id that is already
        // selected or was added earlier in this loop, so selecting org.name and org.number adds
        // org.id once.
        Set<String> selectedAlias = queryFields.stream().map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet());
        List<WarnQueryFieldBo> idFields = Lists.newArrayList();
        for (WarnQueryFieldBo field : queryFields) {
            String alias = field.getFieldAlias();
            int dot = alias.lastIndexOf('.');
            // Top-level aliases (no dot, or a dot at index 0) and id fields are skipped. For
            // "a.org.name" the last dot gives "a.org.id".
            if (dot <= 0 || alias.endsWith(".id")) {
                continue;
            }
            String idAlias = alias.substring(0, dot) + ".id";
            FieldTreeNode idNode = allNodes.get(idAlias);
            // only a base-data field's sub-fields have an id of their own to add
            if (idNode == null || idNode.getBaseDataNum() == null || !selectedAlias.add(idAlias)) {
                continue;
            }
            WarnQueryFieldBo idField = new WarnQueryFieldBo();
            idField.setFieldName(idNode.getName());
            idField.setFieldNumber(idNode.getFieldAlias());
            idField.setFieldAlias(idNode.getFieldAlias());
            idField.setFieldPath(idNode.getFieldPath());
            idField.setEntityNumber(idNode.getEntityNumber());
            idField.setEntityName(idNode.getEntityName());
            idField.setValueType(idNode.getValueType());
            idField.setComplexType(idNode.getComplexType());
            idField.setBaseDataNum(idNode.getBaseDataNum());
            // The id field takes its source and sourceId from the selected field that led to it.
            idField.setSource(field.getSource());
            idField.setSourceId(field.getSourceId());
            idField.setVirtualEntityField(virtualEntity);
            idFields.add(idField);
        }
        // The new fields are added after the loop, so the loop never visits them.
        queryFields.addAll(idFields);
        this.getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
    }

    /**
     * 补全已选查询字段的控件类型
     */
    public void setFieldControlType() {
        List<WarnQueryFieldBo> queryFields = getCachedQueryFields();
        // The copy holds the same field objects, so whatever the utility sets on them is written
        // back; changes to the list itself are not.
        AnalyseObjectUtil.setFieldControlType(Lists.newArrayList(queryFields));
        this.getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
    }

    /**
     * 内容类型为空的查询字段取字段树上同别名节点的内容类型
     */
    public void setFieldComplexType() {
        List<WarnQueryFieldBo> queryFields = getCachedQueryFields();
        String allNodesStr = this.getPageCache().get("allFieldTreeNodes");
        // Without a cached field tree the method returns without rewriting the cache.
        if (HRStringUtils.isEmpty(allNodesStr)) {
            return;
        }
        Map<String, FieldTreeNode> allNodes = JSON.parseArray(allNodesStr, FieldTreeNode.class).stream()
                .collect(Collectors.toMap(FieldTreeNode::getFieldAlias, Function.identity(), (x, y) -> x));
        for (WarnQueryFieldBo field : queryFields) {
            FieldTreeNode node = allNodes.get(field.getFieldAlias());
            // Only an empty content type is filled; a value already set stays, and an alias
            // missing from the tree is left as is.
            if (HRStringUtils.isEmpty(field.getComplexType()) && node != null) {
                field.setComplexType(node.getComplexType());
            }
        }
        this.getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
    }

    private List<WarnQueryFieldBo> getCachedQueryFields() {
        String queryFieldsStr = this.getPageCache().get("queryFields");
        // An absent or empty cache value gives an empty, modifiable list.
        return HRStringUtils.isEmpty(queryFieldsStr) ? Lists.newArrayList() : JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
    }
}
