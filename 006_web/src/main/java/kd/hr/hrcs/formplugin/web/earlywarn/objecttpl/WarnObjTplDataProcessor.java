/*
 * Keeps the object template's canvas state in the page cache under joinEntities, entityRelations,
 * queryFields and calculateFields. getAllData takes the canvas's full payload, writes those four
 * keys and then runs the operation the canvas named. validateFieldDefineData reads them back, so
 * it judges only what the cache holds at that moment. confirmChangeDataSource either clears them,
 * together with the field-tree caches, or keeps them, and in both cases tells the canvas the
 * outcome through the custom control.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 管理对象模板 数据处理器：接收画布返回的全部数据、校验字段定义、切换数据来源。
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplDataProcessor extends WarnObjTplCommonProcessor {

    public WarnObjTplDataProcessor(HRDataBaseEdit basePlugin) {
        super(basePlugin);
    }

    /**
     * 画布返回全部数据 {entityNodes, fieldNodes, calFields, operate}：写入页面缓存，再执行被拦下的操作
     */
    public void getAllData(CustomEventArgs args) {
        // A missing entityNodes yields an empty entity list rather than an error.
        JSONObject allData = JSON.parseObject(args.getEventArgs());
        Object entityNodes = allData.get("entityNodes");
        // The node value is a generic JSON structure, so it is serialized and parsed again to get
        // typed beans.
        List<WarnJoinEntityBo> joinEntities = entityNodes == null ? Lists.newArrayList()
                : JSON.parseArray(SerializationUtils.toJsonString(entityNodes), WarnJoinEntityBo.class);
        List<WarnEntityRelationBo> entityRelations = Lists.newArrayList();
        // Relations are collected from the entities themselves, so an entity without a relation
        // contributes nothing.
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            if (joinEntity.getEntityRelation() != null) {
                entityRelations.add(JSON.parseObject(SerializationUtils.toJsonString(joinEntity.getEntityRelation()), WarnEntityRelationBo.class));
            }
        }
        List<WarnQueryFieldBo> queryFields = this.getSelectedQueryFields(allData.get("fieldNodes"));
        List<WarnCalFieldBo> calFields = this.getAllCalculateFields(allData.get("calFields"));
        // Each call overwrites all four keys, so the cache always mirrors the canvas's latest
        // payload.
        this.getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
        this.getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));
        this.getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
        this.getPageCache().put("calculateFields", SerializationUtils.toJsonString(calFields));

        // "save" runs save, "dataPreview" runs previewdata and "nextStep" runs nextstep; any other
        // or missing value only updates the cache.
        String operate = allData.getString("operate");
        if ("save".equals(operate)) {
            this.getView().invokeOperation("save");
        } else if ("dataPreview".equals(operate)) {
            this.getView().invokeOperation("previewdata");
        } else if ("nextStep".equals(operate)) {
            this.getView().invokeOperation("nextstep");
        }
    }

    /**
     * 校验字段定义：需有主实体、已选字段，非主实体需设置关联关系
     *
     * @param operationKey 触发校验的操作
     * @return 校验通过返回 true
     */
    public boolean validateFieldDefineData(String operationKey) {
        // The checks run in order (entities, then selected fields, then relations), and the first
        // one that fails shows its tip and returns false.
        List<WarnJoinEntityBo> joinEntities = this.getAllJoinEntity();
        if (joinEntities.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先添加数据实体。", "WarnObjTplDataProcessor_0", "hrmp-hrcs-warn-formplugin"));
            return false;
        }
        String queryFieldsStr = this.getPageCache().get("queryFields");
        // An absent or empty cache string counts as no selected fields.
        List<WarnQueryFieldBo> queryFields = HRStringUtils.isEmpty(queryFieldsStr) ? Lists.newArrayList()
                : JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        if (queryFields.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个字段。", "WarnObjTplDataProcessor_1", "hrmp-hrcs-warn-formplugin"));
            return false;
        }
        String relationsStr = this.getPageCache().get("entityRelations");
        List<WarnEntityRelationBo> relations = HRStringUtils.isEmpty(relationsStr) ? Lists.newArrayList()
                : JSON.parseArray(relationsStr, WarnEntityRelationBo.class);
        // Every non-main entity needs a relation whose joinEntityAlias equals its alias. For
        // example, main A plus B with a relation for B passes, while adding C without a relation
        // fails and names C.
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            if ("main".equals(joinEntity.getType())) {
                continue;
            }
            boolean related = relations.stream().anyMatch(relation -> HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias()));
            if (!related) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请设置实体“%s”的关联关系。", "WarnObjTplDataProcessor_2", "hrmp-hrcs-warn-formplugin"),
                        HRStringUtils.isNotEmpty(joinEntity.getDisplayName()) ? joinEntity.getDisplayName() : joinEntity.getEntityAlias()));
                return false;
            }
        }
        return true;
    }

    /**
     * 切换数据来源确认：确定则清空画布上的实体、字段和计算字段，否则保持原数据来源
     */
    public void confirmChangeDataSource(int result) {
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(2);
        // Only Yes clears the cache; any other result keeps the current data source and sends the
        // cancel message instead.
        if (result == MessageBoxResult.Yes.getValue()) {
            this.getPageCache().remove("joinEntities");
            this.getPageCache().remove("queryFields");
            this.getPageCache().remove("entityRelations");
            this.getPageCache().remove("calculateFields");
            // allFieldTreeNodes is where the field processor looks up id and content-type nodes,
            // so it is dropped along with the old source's fields.
            this.getPageCache().remove("allFieldTreeNodes");
            this.getPageCache().remove("allQueryFields");
            dataMap.put("method", "changeDataSource");
        } else {
            dataMap.put("method", "cancelChangeDataSource");
        }
        // The canvas receives either changeDataSource or cancelChangeDataSource under the "method"
        // key.
        CustomControl customControl = (CustomControl) this.getView().getControl(CUSTOM_CONTROL);
        customControl.setData(dataMap);
    }
}
