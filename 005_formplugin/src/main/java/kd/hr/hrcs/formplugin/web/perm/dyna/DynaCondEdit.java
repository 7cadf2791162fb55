/*
 * Edit form plugin for dynamic condition records that keeps field visibility, mandatory flags and
 * values in line with three selectors: apply scope, apply type and parser type. A new record
 * starts with the apply-type group hidden and the parser class mandatory. Loading or copying a
 * record rebuilds that state from stored values through changeApplyScope2, changeParserType and
 * changeApplyType, in that order. propertyChanged sends user edits of the same selectors to the
 * matching helpers. setMustInput casts each control according to the field-kind sets. On save, the
 * number gets a fixed prefix, and the applybdtype picker is limited to base form models.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.ImmutableSet;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.TipsSupport;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

@ExcludeFromJacocoGeneratedReport
public class DynaCondEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Added in front of the number on save; a number that already starts with it is left as is, so
     * saving again does not prefix it twice.
     */
    private static final String NUMBER_PRXFIX = "DYNA_COND_";

    private static final String F_APPLYSCOPE   = "applyscope";
    private static final String F_APPLYTYPE    = "applytype";

    private static final String F_APPLYBDTYPE  = "applybdtype";
    private static final String F_APPLYTEAMCLS = "applyteamcls";
    private static final String F_PARSERTYPE   = "parsertype";
    private static final String F_PARSERCLASS  = "parserclass";
    private static final String F_MSERVICEAPP  = "mserviceapp";
    private static final String F_MSERVICECLASS  = "mserviceclass";

    /**
     * Apply scope value that shows the apply type fields; any other scope hides and clears them.
     */
    private static final String V_APPLYSCOPE_ASSIGN        = "2";
    /**
     * Parser type value that selects the microservice app and class instead of the parser class.
     */
    private static final String V_PARSERTYPE_MSERVICE      = "2";


    private static final String V_APPLYTYPE_ORGTEAM = "orgteam";
    private static final String V_APPLYTYPE_BASEDATA = "basedata";


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registration is needed for beforeF7Select to run when the applybdtype picker opens.
        BasedataEdit entitytypeBD = (BasedataEdit) this.getView().getControl(F_APPLYBDTYPE);
        entitytypeBD.addBeforeF7SelectListener(this);
    }

    /**
     * 在创建新数据后，根据现有参数，设置表单UI、空值
     *
     * @param eventObject 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        final IFormView view = this.getView();
        // These fields depend on a scope or parser type that is not chosen yet; the parser class
        // is made mandatory to match the default branch of changeParserType.
        view.setVisible(Boolean.FALSE, F_APPLYTYPE, F_APPLYBDTYPE, F_APPLYTEAMCLS, F_MSERVICEAPP, F_MSERVICECLASS);
        setModelNullVal(F_APPLYTYPE);
        setMustInput(true, F_PARSERCLASS);
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        final IFormView view = this.getView();
        // The order matters: changeApplyScope2 may set or clear applytype, and changeApplyType
        // then reads that updated value; a null apply type leaves the detail fields unchanged.
        this.changeApplyScope2(view, getModel().getDataEntity().getString(F_APPLYSCOPE));
        this.changeParserType(view, getModel().getDataEntity().getString(F_PARSERTYPE));
        this.changeApplyType(view, getModel().getDataEntity().getString(F_APPLYTYPE));
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // For stored records, dirty and business-changed flags are reset after binding, so the
        // values written while rebuilding the UI in afterLoadData do not mark the record as
        // edited.
        boolean isUpd = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (isUpd) {
            DataEntityState dataEntityState = getModel().getDataEntity().getDataEntityState();
            dataEntityState.setDirty(false);
            dataEntityState.setBizChanged(false);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // Copy rebuilds the UI the same way as load; the dirty flags are not reset here.
        super.afterCopyData(e);
        final IFormView view = this.getView();
        this.changeApplyScope2(view, getModel().getDataEntity().getString(F_APPLYSCOPE));
        this.changeParserType(view, getModel().getDataEntity().getString(F_PARSERTYPE));
        this.changeApplyType(view, getModel().getDataEntity().getString(F_APPLYTYPE));
    }

    @SuppressWarnings("unused")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the save operation is handled; a number "ABC" is saved as "DYNA_COND_ABC".
        if ("save".equalsIgnoreCase(operateKey)) {
            boolean isAddNew = OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
            String number = getModel().getDataEntity().getString("number");
            final String prefixStr = NUMBER_PRXFIX;
            if (!number.startsWith(prefixStr)) {
                getView().getModel().setValue("number", prefixStr.concat(number));
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IFormView view = this.getView();
        String propertyName = args.getProperty().getName();
        // Changes to any other property return here, before the change set is read.
        if (!(F_APPLYSCOPE.equals(propertyName) || F_PARSERTYPE.equals(propertyName) || F_APPLYTYPE.equals(propertyName))) {
            return;
        }
        ChangeData[] pcArgs = args.getChangeSet();
        // Only the first change entry is read, and its new value is cast to String.
        String newValue = (String) pcArgs[0].getNewValue();
        switch (propertyName) {
            case F_APPLYSCOPE:
                // A user change of scope always defaults apply type to basedata, unlike load and
                // copy, which keep a stored orgteam.
                this.changeApplyScope(view, newValue);
                break;
            case F_APPLYTYPE:
                this.changeApplyType(view, newValue);
                break;
            case F_PARSERTYPE:
                this.changeParserType(view, newValue);
                break;
            default:
                break;
        }
    }


    /**
     * Shows and requires one of the two detail fields, then hides, unrequires and clears the
     * other; any value other than orgteam or basedata, null included, changes nothing.
     */
    private void changeApplyType(IFormView view, String newValue) {
        if (V_APPLYTYPE_ORGTEAM.equals(newValue)) {
            view.setVisible(Boolean.TRUE, F_APPLYTEAMCLS);
            this.setMustInput(true, F_APPLYTEAMCLS);
            view.setVisible(Boolean.FALSE, F_APPLYBDTYPE);
            this.setMustInput(false, F_APPLYBDTYPE);
            setModelNullVal(F_APPLYBDTYPE);
        } else if (V_APPLYTYPE_BASEDATA.equals(newValue)) {
            view.setVisible(Boolean.TRUE, F_APPLYBDTYPE);
            this.setMustInput(true, F_APPLYBDTYPE);
            view.setVisible(Boolean.FALSE, F_APPLYTEAMCLS);
            this.setMustInput(false, F_APPLYTEAMCLS);
            setModelNullVal(F_APPLYTEAMCLS);
        }
    }


    /**
     * Parser type "2" shows the microservice app and class and clears the parser class; any other
     * value, null included, does the reverse and clears both microservice fields.
     */
    private void changeParserType(IFormView view, String newValue) {
        if (V_PARSERTYPE_MSERVICE.equals(newValue)) {
            view.setVisible(Boolean.TRUE, F_MSERVICEAPP, F_MSERVICECLASS);
            this.setMustInput(true, F_MSERVICEAPP, F_MSERVICECLASS);
            view.setVisible(Boolean.FALSE, F_PARSERCLASS);
            this.setMustInput(false, F_PARSERCLASS);
            setModelNullVal(F_PARSERCLASS);
        } else {
            view.setVisible(Boolean.TRUE, F_PARSERCLASS);
            this.setMustInput(true, F_PARSERCLASS);
            view.setVisible(Boolean.FALSE, F_MSERVICEAPP, F_MSERVICECLASS);
            this.setMustInput(false, F_MSERVICEAPP, F_MSERVICECLASS);
            setModelNullVal(F_MSERVICEAPP);
            setModelNullVal(F_MSERVICECLASS);
        }
    }

    /**
     * For the assign scope, the base data field is shown with the apply type because the apply
     * type is set to basedata here; other scopes hide, unrequire and clear all three apply fields.
     */
    private void changeApplyScope(IFormView view, String newApplyScope) {
        if (V_APPLYSCOPE_ASSIGN.equals(newApplyScope)) {
            view.setVisible(Boolean.TRUE, F_APPLYTYPE, F_APPLYBDTYPE);
            setMustInput(true, F_APPLYTYPE, F_APPLYBDTYPE);
            setModelVal(F_APPLYTYPE, V_APPLYTYPE_BASEDATA);
        } else {
            view.setVisible(Boolean.FALSE, F_APPLYTYPE, F_APPLYBDTYPE, F_APPLYTEAMCLS);
            this.setMustInput(false, F_APPLYTYPE, F_APPLYBDTYPE, F_APPLYTEAMCLS);
            setModelNullVal(F_APPLYTYPE);
            setModelNullVal(F_APPLYBDTYPE);
            setModelNullVal(F_APPLYTEAMCLS);
        }
    }

    /**
     * Load and copy variant of changeApplyScope: a stored orgteam keeps the team class field
     * visible, and any other stored type is reset to basedata.
     */
    private void changeApplyScope2(IFormView view, String newApplyScope) {
        if (V_APPLYSCOPE_ASSIGN.equals(newApplyScope)) {
            // 2:分配，需要查看当前是组织团队还是基础资料
            String applyType = getModel().getDataEntity().getString(F_APPLYTYPE);
            if (V_APPLYTYPE_ORGTEAM.equals(applyType)) {
                // 组织团队
                view.setVisible(Boolean.TRUE, F_APPLYTYPE, F_APPLYTEAMCLS);
                this.setMustInput(true, F_APPLYTYPE, F_APPLYTEAMCLS);
                setModelVal(F_APPLYTYPE, V_APPLYTYPE_ORGTEAM);
            } else {
                view.setVisible(Boolean.TRUE, F_APPLYTYPE, F_APPLYBDTYPE);
                setMustInput(true, F_APPLYTYPE, F_APPLYBDTYPE);
                setModelVal(F_APPLYTYPE, V_APPLYTYPE_BASEDATA);
            }
        } else {
            // 非分配时，不显示
            view.setVisible(Boolean.FALSE, F_APPLYTYPE, F_APPLYBDTYPE, F_APPLYTEAMCLS);
            this.setMustInput(false, F_APPLYTYPE, F_APPLYBDTYPE, F_APPLYTEAMCLS);
            setModelNullVal(F_APPLYTYPE);
            setModelNullVal(F_APPLYBDTYPE);
            setModelNullVal(F_APPLYTEAMCLS);
        }
    }

    /**
     * Builds a hover text tip with an icon and no confirmation, and attaches it to the control
     * found by fieldId.
     */
    private void addTips(final String fieldId, final String content) {
        Tips tips = new Tips();
        tips.setContent(new LocaleString(content));
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setIsConfirm(false);
        tips.setShowIcon(true);
        TipsSupport control = this.getControl(fieldId);
        control.addTips(tips);
    }

    /**
     * These sets choose the control class that setMustInput casts to; a field in none of them is
     * skipped without error.
     */
    private static final Set<String> TEXT_FIELDS       = ImmutableSet.<String> builder().add(F_PARSERCLASS).add(F_MSERVICECLASS).build();
    private static final Set<String> BASEDATA_FIELDS   = ImmutableSet.<String> builder().add(F_APPLYBDTYPE).add(F_APPLYTEAMCLS).add(F_MSERVICEAPP).build();
    private static final Set<String> COMBO_FIELDS      = ImmutableSet.<String>builder().add(F_APPLYTYPE).build();


    /**
     * Each id is looked up in the text, base data and combo sets in that order, and the matching
     * control's mandatory flag is set.
     */
    private void setMustInput(boolean isMustInput, String... fieldIds) {
        for (String fieldId : fieldIds) {
            if (TEXT_FIELDS.contains(fieldId)) {
                TextEdit control = this.getControl(fieldId);
                control.setMustInput(isMustInput);
            } else if (BASEDATA_FIELDS.contains(fieldId)) {
                BasedataEdit control = this.getControl(fieldId);
                control.setMustInput(isMustInput);
            } else if (COMBO_FIELDS.contains(fieldId)) {
                ComboEdit control = this.getControl(fieldId);
                control.setMustInput(isMustInput);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        // Only the applybdtype picker is filtered, to entries whose modeltype equals
        // BaseFormModel.
        if (F_APPLYBDTYPE.equals(propertyName)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("modeltype", "=", "BaseFormModel"));
        }
    }
}
