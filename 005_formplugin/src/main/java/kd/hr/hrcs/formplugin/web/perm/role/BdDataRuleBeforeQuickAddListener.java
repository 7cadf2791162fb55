package kd.hr.hrcs.formplugin.web.perm.role;

import java.io.Serializable;

import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;

/**
 * Quick add-new of a base-data data rule from a role's property-rule entry: the new rule opens,
 * as a dialog, for the base data the row's property comes from (its "entitynum" parameter).
 */
public class BdDataRuleBeforeQuickAddListener implements BeforeQuickAddNewListener, Serializable {

    private static final long serialVersionUID = 1L;

    private final String propEntityNum;

    public BdDataRuleBeforeQuickAddListener(String propEntityNum) {
        this.propEntityNum = propEntityNum;
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent evt) {
        evt.getShowParameter().setCustomParam("entitynum", propEntityNum);
        evt.getShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }
}
