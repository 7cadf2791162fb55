// Stand-in for the HR base platform (kd.hr.hbp): one value offered in the formula editor's float
// list of a base data or enum item: the value and the text shown for it.
package kd.hr.hbp.business.service.formula.entity.floatcontrol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;

public class SelectItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uniqueCode;
    private String value;
    private String showKey;

    /** A base data row: its id, shown by the item's property fields (comma-separated) joined with ",". */
    public static SelectItem getSelectItemByBaseData(CalItem calItem, DynamicObject baseData) {
        List<String> shown = new ArrayList<>();
        for (String field : calItem.getPropertyField().split(",")) {
            shown.add(baseData.getString(field.trim()));
        }
        return of(calItem, String.valueOf(baseData.getPkValue()), String.join(",", shown));
    }

    /** A combo item: its value, shown by its localized name. */
    public static SelectItem getSelectItemByValueMapItem(CalItem calItem, ValueMapItem item) {
        return of(calItem, item.getValue(), item.getName() == null ? item.getValue() : item.getName().getLocaleValue());
    }

    private static SelectItem of(CalItem calItem, String value, String showKey) {
        SelectItem selectItem = new SelectItem();
        selectItem.uniqueCode = calItem.getUniqueCode();
        selectItem.value = value;
        selectItem.showKey = showKey;
        return selectItem;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public String getValue() {
        return value;
    }

    public String getShowKey() {
        return showKey;
    }
}
