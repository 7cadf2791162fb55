package kd.hr.hrcs.formplugin.web.perm.role;

import java.io.Serializable;

import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;

/**
 * Quick add-new of a data rule from a role's data-rule entry: the new rule opens, as a dialog,
 * for the business object the entry is for (its "entitynum" parameter).
 */
public class DataRuleBeforeQuickAddListener implements BeforeQuickAddNewListener, Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityNum;

    public DataRuleBeforeQuickAddListener(String entityNum) {
        this.entityNum = entityNum;
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent evt) {
        // The new rule's form receives entityNum as "entitynum" and opens as a modal dialog over
        // the role form.
        evt.getShowParameter().setCustomParam("entitynum", entityNum);
        evt.getShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }
}
