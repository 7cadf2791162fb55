// Stand-in for the host platform (kd.bos): a base-data field's editor; its lookup (F7) opens a list and sets what was picked.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    protected final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    protected final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    protected final List<BeforeQuickAddNewListener> quickAddNewListeners = new ArrayList<>();
    private String displayProp;
    private int f7Row = -1;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
        quickAddNewListeners.add(listener);
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    protected boolean isMultiSelect() {
        return false;
    }

    /** The entity the lookup lists. */
    public String getBaseEntityId() {
        IDataEntityProperty p = getProperty();
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        return p instanceof kd.bos.entity.property.MulBasedataProp ? ((kd.bos.entity.property.MulBasedataProp) p).getBaseEntityId() : null;
    }

    /** A user clicks the lookup: beforeF7Select to every listener, then the list opens unless cancelled. */
    public boolean click(int row) {
        f7Row = row;
        ListShowParameter lsp = ShowFormHelper.createShowListForm(getBaseEntityId(), isMultiSelect());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getProperty(), row, lsp);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                return false;
            }
        }
        lsp.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        lsp.setCloseCallBack(new CloseCallBack(this, "f7:" + key));
        view.showForm(lsp);
        return true;
    }

    @Override
    public boolean click() {
        return click(-1);
    }

    /** A user adds new base data from the field: beforeQuickAddNew to every listener, then the entity's form opens unless cancelled. */
    public boolean quickAddNew() {
        kd.bos.base.BaseShowParameter p = new kd.bos.base.BaseShowParameter();
        p.setFormId(getBaseEntityId());
        kd.bos.form.field.events.BeforeQuickAddNewEvent evt = new kd.bos.form.field.events.BeforeQuickAddNewEvent(this, p);
        for (BeforeQuickAddNewListener l : new ArrayList<>(quickAddNewListeners)) {
            l.beforeQuickAddNew(evt);
            if (evt.isCancel()) {
                return false;
            }
        }
        view.showForm(p);
        return true;
    }

    /** The lookup list closed with these rows: they become the field's value, then afterF7Select. */
    public void f7Selected(ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Object value = isMultiSelect() ? rows.getPrimaryKeyValues() : rows.get(0).getPrimaryKeyValue();
        if (f7Row >= 0) {
            getModel().setValue(key, value, f7Row);
        } else {
            getModel().setValue(key, value);
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, rows);
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(evt);
        }
    }
}
