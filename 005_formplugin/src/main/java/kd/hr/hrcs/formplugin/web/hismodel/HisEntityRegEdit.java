/*
 * Drives the form that registers an entity for history handling. Whenever an entity is bound or
 * picked, it asks HisCommonService for the entity's template relation and uses the answer to show
 * or hide the effectdataversion, setdisabledate and openrevise fields. It also fills the
 * ignorefield multi-select with the fields of that entity. Load handling (afterBindData) and
 * change handling (propertyChanged) apply the same three-way rule independently, and save is
 * refused when the chosen entity uses the common template.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.hismodel.model.constant.HisSystemConstants;

public class HisEntityRegEdit extends HRDataBaseEdit implements HisSystemConstants {

    private static final String IGNORE_FIELD = "ignorefield";

    /**
     * Field numbers that are never offered as ignorable fields; buildMulComboFeild skips any
     * entity field whose number is in this set.
     */
    private final Set<String> ignoreFields = Stream.of("modifier", "creator", "createtime", "enable", "masterid",
            "status", "modifytime", "disabler", "disabledate", "bsed", "bsled",
            "boid", "iscurrentversion", "datastatus", "sourcevid",
            "firstbsed", "changebsed",
            "ismodify", "bred", "brled",
            "brfd", "hisversion", "versionsource").collect(Collectors.toSet());

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // With no entity bound, the if-block is skipped and all three optional fields are hidden
        // by the last line of the method.
        DynamicObject entityDy = model.getDataEntity().getDynamicObject("entity");
        if (!ObjectUtils.isEmpty(entityDy)) {
            String entity = entityDy.getString("number");
            // The ignore-field options are built before the template check, so they are filled for
            // every bound entity, including one that uses the common template.
            buildMulComboFeild(entity);
            String inhRelation = HisCommonService.getInstance().entityInhRelation(entity);

            // 选择了带历史的实体时，显示“数据生效版本、形成下个版本” 主动修订“
            if (HRStringUtils.equals(inhRelation, EnumEntityTpl.LINETIMESEQ_TPL.getNumber())) {
                // Returning here leaves all three fields as the form shows them; this is the only
                // case that skips the hide at the end.
                return;
            }
            // 选择了不带时间序列的实体时，仅显示“主动修订”
            if (HRStringUtils.equals(inhRelation, EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber())) {
                view.setVisible(Boolean.FALSE, "effectdataversion", "setdisabledate");
                return;
            }
            // 选择了非历史模型时，不能选择“形成下个版本”
            if (HRStringUtils.equals(inhRelation, EnumEntityTpl.COMMON_TPL.getNumber())) {
                // This case, and a relation that matches none of the three templates, both fall
                // through to the same hide below.
                view.setVisible(Boolean.FALSE, "effectdataversion", "setdisabledate", "openrevise");
            }
        }
        view.setVisible(Boolean.FALSE, "effectdataversion", "setdisabledate", "openrevise");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String property = args.getProperty().getName();
        if (property.equals("entity")) {
            ChangeData[] changeSet = args.getChangeSet();
            ChangeData changeData = changeSet[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            if (!ObjectUtils.isEmpty(newValue)) {
                String entity = newValue.getString("number");
                String inhRelation = HisCommonService.getInstance().entityInhRelation(entity);
                // 选择了带历史的实体时，显示“数据生效版本、形成下个版本” 主动修订“
                if (HRStringUtils.equals(inhRelation, EnumEntityTpl.LINETIMESEQ_TPL.getNumber())) {
                    // Unlike afterBindData, which only hides, this branch sets the fields visible
                    // explicitly, because an earlier pick may have hidden them.
                    this.getView().setVisible(Boolean.TRUE, "effectdataversion", "setdisabledate");
                    this.getView().setVisible(Boolean.TRUE, "openrevise");
                } else if (HRStringUtils.equals(inhRelation, EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber())) {
                    // 选择了不带时间序列的实体时，仅显示“主动修订”
                    this.getView().setVisible(Boolean.FALSE, "effectdataversion", "setdisabledate");
                    this.getView().setVisible(Boolean.TRUE, "openrevise");
                } else {
                    // 选择了非历史模型时，不能选择“形成下个版本”
                    this.getView().showTipNotification(ResManager.loadKDString("请选择带历史的实体。",
                            "HisEntityRegEdit_0", "hrmp-hrcs-formplugin", new Object[0]));
                    // Returning before buildMulComboFeild leaves the field visibility and the
                    // ignore-field options of the previously picked entity in place;
                    // beforeDoOperation then refuses the save.
                    return;
                }
                buildMulComboFeild(entity);
            } else {
                // Clearing the entity resets everything tied to it: the three fields are hidden,
                // effectdataversion goes back to "-" and the ignore-field options are removed.
                this.getView().setVisible(Boolean.FALSE, "effectdataversion", "setdisabledate", "openrevise");
                this.getModel().getDataEntity().set("effectdataversion", "-");
                clearMulComboField();
            }
        }
    }

    /**
     * clear 复选框
     */
    private void clearMulComboField() {
        MulComboEdit mulcombofield = (MulComboEdit) this.getControl(IGNORE_FIELD);
        // Passing null removes every option, and updateView pushes the emptied control to the
        // client.
        mulcombofield.setComboItems(null);
        this.getView().updateView("ignorefield");
    }

    /**
     * build 复选框
     */
    private void buildMulComboFeild(String entity) {
        // Builds one option for each field in the entity's runtime metadata, except the fields
        // listed in ignoreFields.
        MulComboEdit mulcombofield = (MulComboEdit) this.getControl(IGNORE_FIELD);
        List<ComboItem> comboItems = new ArrayList<>(16);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String fieldNumber = entry.getKey();
            IDataEntityProperty property = entry.getValue();
            if (ignoreFields.contains(fieldNumber)) {
                continue;
            }
            ComboItem comboItem = new ComboItem();
            // The caption joins the field number and display name with a tab, so a field "name"
            // with the display name "Name" shows as "name\tName", while the stored value stays
            // "name".
            comboItem.setCaption(new LocaleString(fieldNumber + "\t" + property.getDisplayName()));
            comboItem.setValue(fieldNumber);
            comboItems.add(comboItem);
        }
        // When every field is ignored, the control is left untouched, so any options from an
        // earlier entity remain.
        if (comboItems.size() > 0) {
            mulcombofield.setComboItems(comboItems);
            this.getView().updateView("ignorefield");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only save is checked here; an empty entity passes, and an entity that uses the common
        // template cancels the save with an error.
        if (HRStringUtils.equals("save", formOperate.getOperateKey())) {
            DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
            if (ObjectUtils.isEmpty(entity)) {
                return;
            }
            String inhRelation = HisCommonService.getInstance().entityInhRelation(entity.getString("number"));
            if (HRStringUtils.equals(inhRelation, EnumEntityTpl.COMMON_TPL.getNumber())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择带历史的实体。",
                        "HisEntityRegEdit_0", "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
}
