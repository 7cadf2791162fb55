package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Data of the dimension-value selector tree (hrcs_permcommontree): the rows of the dimension's
 * base data that may be chosen.
 */
public class PermCommonTreeHelper {

    private static final PermCommonTreeHelper INSTANCE = new PermCommonTreeHelper();

    protected PermCommonTreeHelper() {
    }

    public static PermCommonTreeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The enabled rows (id, number, name, parent) of the base data named by the view's
     * "entityNumber" parameter, narrowed by its "view" filter parameter (the business function's
     * view) and by the given filter, when there are.
     */
    public DynamicObject[] getDataInfo(IFormView view, QFilter filter) {
        FormShowParameter showParameter = view.getFormShowParameter();
        String entityNumber = (String) showParameter.getCustomParam("entityNumber");
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("enable", "=", "1"));
        Object viewFilter = showParameter.getCustomParam("view");
        if (viewFilter instanceof QFilter) {
            filters.add((QFilter) viewFilter);
        }
        if (filter != null) {
            filters.add(filter);
        }
        return new HRBaseServiceHelper(entityNumber).queryOriginalArray("id,number,name,parent", filters.toArray(new QFilter[0]));
    }
}
