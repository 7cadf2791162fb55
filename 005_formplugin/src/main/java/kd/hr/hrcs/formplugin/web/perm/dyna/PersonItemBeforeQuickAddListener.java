/*
 * Opens a field's quick-add form as a 900 by 600 pixel modal dialog, by restyling the show
 * parameter in the event before the form appears.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.io.Serializable;

import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class PersonItemBeforeQuickAddListener implements BeforeQuickAddNewListener, Serializable {

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent beforeQuickAddNewEvent) {
        StyleCss css = new StyleCss();
        css.setHeight("600px");
        css.setWidth("900px");
        // The style changes the event's own show parameter, so it applies only to the dialog being
        // opened.
        beforeQuickAddNewEvent.getShowParameter().getOpenStyle().setInlineStyleCss(css);
        beforeQuickAddNewEvent.getShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }
}
