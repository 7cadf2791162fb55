// Stand-in for the host platform (kd.bos): the view of a bill edit form.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    private BillOperationStatus billStatus;

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
        setStatus(status == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
                : status == BillOperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.VIEW);
    }

    @Override
    public BillOperationStatus getBillStatus() {
        if (billStatus != null) {
            return billStatus;
        }
        OperationStatus s = getStatus();
        return s == OperationStatus.ADDNEW ? BillOperationStatus.ADDNEW
                : s == OperationStatus.EDIT ? BillOperationStatus.EDIT : BillOperationStatus.VIEW;
    }
}
