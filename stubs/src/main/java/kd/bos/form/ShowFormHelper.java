// Stand-in for the host platform (kd.bos): builds the open parameter of a lookup list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        return createShowListForm(formId, isMultiSelect, f7Style, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isShowUsed) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setFormId("bos_listf7");
        p.setMultiSelect(isMultiSelect);
        p.setF7Style(f7Style);
        p.setShowUsed(isShowUsed);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
