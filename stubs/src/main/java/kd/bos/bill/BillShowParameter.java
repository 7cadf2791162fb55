// Stand-in for the host platform (kd.bos): open parameter of a bill edit form (with the row's pk).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** As set, else as the form's status says. */
    public BillOperationStatus getBillStatus() {
        if (billStatus != null) {
            return billStatus;
        }
        OperationStatus s = getStatus();
        return s == OperationStatus.EDIT ? BillOperationStatus.EDIT
                : s == OperationStatus.VIEW ? BillOperationStatus.VIEW : BillOperationStatus.ADDNEW;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (billStatus != null) {
            setStatus(billStatus == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
                    : billStatus == BillOperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.VIEW);
        }
    }
}
