/*
 * Dialog plugin for editing one entity relation. It reads an EntityRelationCommonBo from the
 * "relation" custom parameter as JSON and shows its relation type and display name, with the name
 * field visible only for relation type "2". When "ok" runs, it checks that a type "2" display name
 * is not used by another alias in the "entityName" map. It then updates that map for this alias,
 * stores it in the parent view's page cache under "entityName", and returns the serialized
 * relation to the parent.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;

public class LabelSetEntityRelationPlugin extends AbstractFormPlugin {
    private static final String ENTRY = "relationconditions";
    private static final String LEFT_ALIAS = "leftalias";
    private static final String RIGHT_TYPE = "righttype";
    private static final String RIGHT_ALIAS = "rightalias";
    private static final String LEFT = "left";
    private static final String RIGHT = "right";
    private static final String CONDITION = "condition";
    private static final String JOIN_TYPE = "jointype";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 1.显示已设置的关联对象
        EntityRelationCommonBo entityRelationBo = getEntityRelationBo();
        // Without a "relation" parameter the form keeps its default values.
        if (entityRelationBo != null) {
            String relationType = entityRelationBo.getRelationType();
            // An empty relation type keeps the form's default type.
            if (!HRStringUtils.isEmpty(relationType)) {
                getModel().setValue("relationtype", relationType);
            }
            getModel().setValue("displayname", entityRelationBo.getDisplayName());
        }
        // 控制可见性
        setVisible((String) getModel().getValue("relationtype"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData changeSet = e.getChangeSet()[0];
        // 关联对象标识
        if ("relationtype".equals(propertyName)) {
            setVisible((String) changeSet.getNewValue());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only the "ok" operation is handled, and only when no earlier handler has cancelled it.
        if (HRStringUtils.equals(operateKey, "ok") && !args.isCancel()) {
            EntityRelationCommonBo entityRelationBo = getEntityRelationBo();
            if (entityRelationBo == null) {
                entityRelationBo = new EntityRelationCommonBo();
            }
            // A duplicate name cancels the operation, so the dialog stays open and nothing is
            // returned to the parent.
            if (!checkDul(entityRelationBo.getJoinEntityAlias())) {
                args.setCancel(true);
                return;
            }
            entityRelationBo.setRelationType((String) getModel().getValue("relationtype"));
            // 2.显示名称：
            String entityNameStr = (String) this.getView().getFormShowParameter().getCustomParam("entityName");
            // Both parameters are JSON maps from entity alias to display name; "oriEntityName"
            // holds the original names used when no custom name applies.
            Map<String, String> entityNameMap = (Map<String, String>) SerializationUtils.fromJsonString(entityNameStr, Map.class);
            String oriEntityNameStr = (String) this.getView().getFormShowParameter().getCustomParam("oriEntityName");
            Map<String, String> oriEntityNameMap = (Map<String, String>) SerializationUtils.fromJsonString(oriEntityNameStr, Map.class);

            // 添加多语后，获取名称时需要获取locale
            if ("2".equals(entityRelationBo.getRelationType())) {
                OrmLocaleValue displayName = (OrmLocaleValue) getModel().getValue("displayname");
                entityRelationBo.setDisplayName(AnalyseObjectUtil.getLocaleString(displayName));
                entityNameMap.put(entityRelationBo.getJoinEntityAlias(), displayName.getLocaleValue());
            } else {
                entityRelationBo.setDisplayName(null);
                entityNameMap.put(entityRelationBo.getJoinEntityAlias(), oriEntityNameMap.get(entityRelationBo.getJoinEntityAlias()));
            }
            // The parent's page cache is written before returnDataToParent, so the updated
            // alias-to-name map is already stored when the relation data is returned.
            this.getView().getParentView().getPageCache().put("entityName", SerializationUtils.toJsonString(entityNameMap));
            this.getView().returnDataToParent(SerializationUtils.toJsonString(entityRelationBo));
        }
    }

    /**
     * 标识变化时控制显示名值的可见性
     *
     * @param relationType
     */
    private void setVisible(String relationType) {
        this.getView().setVisible("2".equals(relationType), new String[]{"displayname"});
    }

    /**
     * 拿到传入的关联对象Bo
     */
    private EntityRelationCommonBo getEntityRelationBo() {
        String relationStr = (String) this.getView().getFormShowParameter().getCustomParam("relation");
        EntityRelationCommonBo entityRelationBo = null;
        // A null or empty parameter yields null, meaning no existing relation was passed in.
        if (HRStringUtils.isNotEmpty(relationStr)) {
            entityRelationBo = SerializationUtils.fromJsonString(relationStr, EntityRelationCommonBo.class);
        }
        return entityRelationBo;
    }

    /**
     * 校验显示名称的去重
     *
     * @param entityAlias
     * @return
     */
    private boolean checkDul(String entityAlias) {
        // Only type "2" is checked; all other types pass.
        if ("2".equals(getModel().getValue("relationtype"))) {
            // 添加多语后，获取名称时需要获取locale
            OrmLocaleValue displayName = (OrmLocaleValue) getModel().getValue("displayname");
            String entityNameStr = (String) this.getView().getFormShowParameter().getCustomParam("entityName");
            Map<String, String> entityNameMap = (Map<String, String>) SerializationUtils.fromJsonString(entityNameStr, Map.class);
            for (Map.Entry<String, String> entry : entityNameMap.entrySet()) {
                // The entry for the relation's own alias is skipped, so keeping its current name
                // is allowed. For example, with {a:"Dept", b:"Org"}, renaming alias a to "Org"
                // matches b and the check fails.
                if (!HRStringUtils.equals(entry.getKey(), entityAlias) && HRStringUtils.equals(entry.getValue(), displayName.getLocaleValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("关联对象显示名称重复，请修改。", "LabelSetEntityRelationPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }
}
