/*
 * List-side logic for dynamic scenes: the operation hook delegates to the superclass and returns
 * early on a cancelled operation or an empty selection. When the list is opened as a lookup, the
 * entity name column is removed before the columns are built.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description:订阅消息维护
 */
@ExcludeFromJacocoGeneratedReport
public class DynaSceneListPlugin extends HRDataBaseList {
    private final Log logger = LogFactory.getLog(DynaSceneListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Both early returns end the method, so nothing here goes beyond the superclass behavior.
        if (args.isCancel()) {
            return;
        }
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if (CollectionUtils.isEmpty(listSelectedData)) {
            return;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The cast expects the list to be opened with a ListShowParameter; isLookUp is true when
        // it is shown as an F7 selection.
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        boolean isF7 = parameter.isLookUp();
        if (isF7) {
            // F7查找时不显示实体名称列
            args.getListColumns().removeIf(column -> HRStringUtils.equals("entitytype.name", column.getListFieldKey()));
        }
    }
}
