// Stand-in for the host platform (kd.bos): the view of a list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRow getCurrentSelectedRowInfo();

    ListSelectedRowCollection getSelectedRows();

    void clearSelection();

    void refresh();
}
