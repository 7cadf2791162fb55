/*
 * Handles the canvas's entity events for the object template: dragging an entity in, opening the
 * relation dialog, deleting with confirmation, and writing a relation back. The state lives in the
 * page cache keys shared with the data and field processors, and each change is echoed to the
 * canvas as a map whose "method" key names the action. Deletion takes two steps. delEntity works
 * out what will go and stores the alias and the dependent calculated field numbers in the cache,
 * and deleteEntityCustomEvent, run after confirmation, reads them back and removes the data.
 * Editing a relation likewise spans clickRelevance and updateEntityRelation through a modal close
 * callback.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;

/**
 * 管理对象模板 实体处理器：画布上实体的拖入、关联关系设置与删除。
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplEntityProcessor extends WarnObjTplCommonProcessor {

    /**
     * These cache keys carry a pending deletion from the confirm prompt to
     * deleteEntityCustomEvent, since the confirm callback carries only its id.
     */
    private static final String DEL_ENTITY_ALIAS = "delEntityAlias";
    private static final String DEL_REF_CAL_FIELD_NUMS = "delRefCalculateFieldNums";

    public WarnObjTplEntityProcessor(HRDataBaseEdit basePlugin) {
        super(basePlugin);
    }

    /**
     * 画布拖入实体：加入关联实体缓存，并把该实体的字段树发给画布
     */
    public void dragEntity(CustomEventArgs args) {
        WarnJoinEntityBo newEntity = JSON.parseObject(args.getEventArgs(), WarnJoinEntityBo.class);
        // The entity list is copied into a new list before the add.
        List<WarnJoinEntityBo> joinEntities = Lists.newArrayList(this.getAllJoinEntity());
        // Entities are deduplicated by alias. Dropping an alias that is already on the canvas
        // leaves joinEntities unchanged, but its field tree is still built and sent.
        boolean exists = joinEntities.stream().anyMatch(entity -> HRStringUtils.equals(entity.getEntityAlias(), newEntity.getEntityAlias()));
        if (!exists) {
            joinEntities.add(newEntity);
            this.getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
        }
        FieldDefineService service = new FieldDefineService();
        service.setSetComplexType(true);
        // The field tree is built for the dropped entity alone, with an empty list and null as the
        // other arguments.
        List<FieldTreeNode> entityFields = service.getEntityAllFields(
                WarnComplexObjTransferUtil.transferJoinEntityBos(Lists.newArrayList(newEntity)), Lists.newArrayList(), null);
        // Fields are cached only for a newly added entity; a repeated drop just resends them to
        // the canvas.
        if (!exists) {
            this.setAllFieldsToCache(entityFields);
        }
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(4);
        dataMap.put("method", "addEntity");
        dataMap.put("entityNode", newEntity);
        dataMap.put("fieldTreeNode", entityFields);
        sendToCanvas(dataMap);
    }

    /**
     * 点击实体连线：打开关联关系设置页面，关闭后由 updateEntityRelation 写回
     */
    public void clickRelevance(CustomEventArgs args) {
        // The dialog receives the clicked alias, every join entity, and, when one exists, the
        // cached relation whose joinEntityAlias matches that alias.
        JSONObject eventArgs = JSON.parseObject(args.getEventArgs());
        String entityAlias = eventArgs.getString("entityAlias");
        List<WarnJoinEntityBo> joinEntities = this.getAllJoinEntity();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbp_setentityrelation");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entityAlias", entityAlias);
        showParameter.setCustomParam("joinEntities", SerializationUtils.toJsonString(joinEntities));
        String relationsStr = this.getPageCache().get("entityRelations");
        if (HRStringUtils.isNotEmpty(relationsStr)) {
            JSON.parseArray(relationsStr, WarnEntityRelationBo.class).stream()
                    .filter(relation -> HRStringUtils.equals(relation.getJoinEntityAlias(), entityAlias)).findAny()
                    .ifPresent(relation -> showParameter.setCustomParam("entityRelation", SerializationUtils.toJsonString(relation)));
        }
        // The callback id equals the form id, so the plugin can tell this dialog's return apart
        // from the others.
        showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "hbp_setentityrelation"));
        this.getView().showForm(showParameter);
    }

    /**
     * 删除实体前确认；计算字段引用了将被删除实体的字段时一并提示
     */
    public void delEntity(CustomEventArgs args) {
        JSONObject eventArgs = JSON.parseObject(args.getEventArgs());
        String entityAlias = eventArgs.getString("entityAlias");
        // An alias not found among the join entities returns without any prompt and stores
        // nothing.
        WarnJoinEntityBo entity = this.getAllJoinEntity().stream()
                .filter(joinEntity -> HRStringUtils.equals(joinEntity.getEntityAlias(), entityAlias)).findAny().orElse(null);
        if (entity == null) {
            return;
        }
        boolean mainEntity = "main".equals(entity.getType());
        // For the main entity this is every alias on the canvas; otherwise it is the entity plus
        // its descendants by long number.
        Set<String> delAliases = getEntityAndChildrenAlias(entity, mainEntity);
        // A calculated field is caught if any of its referenced fields belongs to a deleted alias;
        // for example, a reference "B.name" falls under alias B.
        List<String> refCalFieldNums = getCalFields().stream()
                .filter(field -> field.getRefEntityFields().stream().anyMatch(ref -> delAliases.contains(aliasOfField(ref))))
                .map(WarnCalFieldBo::getFieldNumber).collect(Collectors.toList());
        this.getPageCache().put(DEL_ENTITY_ALIAS, entityAlias);
        this.getPageCache().put(DEL_REF_CAL_FIELD_NUMS, SerializationUtils.toJsonString(refCalFieldNums));
        String msg = mainEntity
                ? ResManager.loadKDString("删除主实体将清空所有实体、字段和计算字段，确定删除吗？", "WarnObjTplEntityProcessor_0", "hrmp-hrcs-warn-formplugin")
                : ResManager.loadKDString("删除实体将同时删除其下级实体和已选字段，确定删除吗？", "WarnObjTplEntityProcessor_1", "hrmp-hrcs-warn-formplugin");
        // The names of the dependent calculated fields are added to the prompt, joined with '、'.
        if (!refCalFieldNums.isEmpty()) {
            msg = msg + String.format(ResManager.loadKDString("引用其字段的计算字段%s也会被删除。", "WarnObjTplEntityProcessor_2", "hrmp-hrcs-warn-formplugin"),
                    String.join("、", refCalFieldNums));
        }
        // The callback id tells the plugin whether the main entity or an ordinary entity is being
        // deleted.
        String callBackId = mainEntity ? "deleteMainEntity" : "deleteEntity";
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this.getPlugin()));
    }

    /**
     * 确认删除后：移除实体及其下级实体、关联关系、字段和引用它们的计算字段，并通知画布
     */
    public void deleteEntityCustomEvent() {
        String entityAlias = this.getPageCache().get(DEL_ENTITY_ALIAS);
        List<WarnJoinEntityBo> joinEntities = Lists.newArrayList(this.getAllJoinEntity());
        WarnJoinEntityBo entity = joinEntities.stream()
                .filter(joinEntity -> HRStringUtils.equals(joinEntity.getEntityAlias(), entityAlias)).findAny().orElse(null);
        if (entity == null) {
            return;
        }
        // The alias set is worked out again from the current cache rather than taken from
        // delEntity.
        Set<String> delAliases = getEntityAndChildrenAlias(entity, "main".equals(entity.getType()));
        joinEntities.removeIf(joinEntity -> delAliases.contains(joinEntity.getEntityAlias()));
        this.getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));

        String relationsStr = this.getPageCache().get("entityRelations");
        if (HRStringUtils.isNotEmpty(relationsStr)) {
            List<WarnEntityRelationBo> relations = JSON.parseArray(relationsStr, WarnEntityRelationBo.class);
            // A relation goes if either of its two sides is deleted.
            relations.removeIf(relation -> delAliases.contains(relation.getJoinEntityAlias()) || delAliases.contains(relation.getEntityAlias()));
            this.getPageCache().put("entityRelations", SerializationUtils.toJsonString(relations));
        }
        String queryFieldsStr = this.getPageCache().get("queryFields");
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            List<WarnQueryFieldBo> queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            // Query fields and tree nodes are matched to entities by the part of their alias
            // before the first dot.
            queryFields.removeIf(field -> delAliases.contains(aliasOfField(field.getFieldAlias())));
            this.getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
        }
        String allNodesStr = this.getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isNotEmpty(allNodesStr)) {
            List<FieldTreeNode> nodes = JSON.parseArray(allNodesStr, FieldTreeNode.class);
            nodes.removeIf(node -> delAliases.contains(aliasOfField(node.getFieldAlias())));
            this.getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(nodes));
        }
        // Calculated fields are removed by the numbers stored in delEntity, not worked out again
        // here.
        String refCalStr = this.getPageCache().get(DEL_REF_CAL_FIELD_NUMS);
        List<String> refCalFieldNums = HRStringUtils.isEmpty(refCalStr) ? Lists.newArrayList() : JSON.parseArray(refCalStr, String.class);
        List<WarnCalFieldBo> calFields = Lists.newArrayList(getCalFields());
        calFields.removeIf(field -> refCalFieldNums.contains(field.getFieldNumber()));
        this.getPageCache().put("calculateFields", SerializationUtils.toJsonString(calFields));
        // The stored alias is cleared once it has been used.
        this.getPageCache().remove(DEL_ENTITY_ALIAS);

        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(4);
        dataMap.put("method", "delEntity");
        // The canvas gets the whole alias set so that it drops the descendant entities as well.
        dataMap.put("entityAliasList", delAliases);
        dataMap.put("delCalFieldNums", refCalFieldNums);
        sendToCanvas(dataMap);
    }

    /**
     * 关联关系设置页面返回：替换该关联实体的关联关系
     */
    public void updateEntityRelation(Object returnData) {
        // The returned data may arrive as a JSON string or as an object; an object is serialized
        // first.
        WarnEntityRelationBo relation = JSON.parseObject(returnData instanceof String ? (String) returnData
                : SerializationUtils.toJsonString(returnData), WarnEntityRelationBo.class);
        String relationsStr = this.getPageCache().get("entityRelations");
        List<WarnEntityRelationBo> relations = HRStringUtils.isEmpty(relationsStr) ? Lists.newArrayList()
                : JSON.parseArray(relationsStr, WarnEntityRelationBo.class);
        // Replacing instead of appending keeps at most one relation per join entity alias.
        relations.removeIf(old -> HRStringUtils.equals(old.getJoinEntityAlias(), relation.getJoinEntityAlias()));
        relations.add(relation);
        this.getPageCache().put("entityRelations", SerializationUtils.toJsonString(relations));
        // The relation is also set on the matching entity, so entityRelations and joinEntities
        // stay in agreement.
        List<WarnJoinEntityBo> joinEntities = this.getAllJoinEntity();
        joinEntities.stream().filter(entity -> HRStringUtils.equals(entity.getEntityAlias(), relation.getJoinEntityAlias()))
                .findAny().ifPresent(entity -> entity.setEntityRelation(relation));
        this.getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(2);
        dataMap.put("method", "updateRelation");
        dataMap.put("entityRelation", relation);
        sendToCanvas(dataMap);
    }

    /**
     * 按实体长编码排序：上级实体排在下级实体之前，主实体（"0"）在最前
     */
    public List<WarnJoinEntityBo> sortEntities(List<WarnJoinEntityBo> joinEntities) {
        // Long numbers compare as strings with nulls last, so for example "0!10" sorts before
        // "0!2", and "0!1" before "0!1!3".
        return joinEntities.stream().sorted(Comparator.comparing(JoinEntityCommonBo::getLongNumber,
                Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
    }

    /**
     * Descendants are found by the long-number prefix plus '!'. For example, deleting "0!1" also
     * takes "0!1!3" but not "0!10", because the prefix checked is "0!1!".
     */
    private Set<String> getEntityAndChildrenAlias(WarnJoinEntityBo entity, boolean mainEntity) {
        List<WarnJoinEntityBo> joinEntities = this.getAllJoinEntity();
        if (mainEntity) {
            return joinEntities.stream().map(JoinEntityCommonBo::getEntityAlias).collect(Collectors.toSet());
        }
        String longNumber = entity.getLongNumber();
        // Matching by identity or by alias keeps the entity itself in the set even when its long
        // number is null.
        return joinEntities.stream().filter(joinEntity -> joinEntity == entity
                        || HRStringUtils.equals(joinEntity.getEntityAlias(), entity.getEntityAlias())
                        || (longNumber != null && joinEntity.getLongNumber() != null && joinEntity.getLongNumber().startsWith(longNumber + "!")))
                .map(JoinEntityCommonBo::getEntityAlias).collect(Collectors.toSet());
    }

    private List<WarnCalFieldBo> getCalFields() {
        String calFieldsStr = this.getPageCache().get("calculateFields");
        // An absent or empty cache value gives an empty, modifiable list.
        return HRStringUtils.isEmpty(calFieldsStr) ? Lists.newArrayList() : JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
    }

    /**
     * 字段别名以实体别名开头，例如 hrpi_employee.name 属于实体 hrpi_employee
     */
    private static String aliasOfField(String fieldAlias) {
        // A null alias maps to null, so it matches no alias in the deletion sets.
        if (fieldAlias == null) {
            return null;
        }
        int dot = fieldAlias.indexOf('.');
        // The cut is at the first dot, so "a.b.c" maps to "a", and an alias with no dot maps to
        // itself.
        return dot < 0 ? fieldAlias : fieldAlias.substring(0, dot);
    }

    private void sendToCanvas(Map<String, Object> dataMap) {
        // The canvas reads the "method" key of the map to choose its action.
        CustomControl customControl = (CustomControl) this.getView().getControl(CUSTOM_CONTROL);
        customControl.setData(dataMap);
    }
}
