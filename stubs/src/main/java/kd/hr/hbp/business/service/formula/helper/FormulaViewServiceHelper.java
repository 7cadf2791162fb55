// Stand-in for the HR base platform (kd.hr.hbp): helpers of the formula/condition editor pages.
package kd.hr.hbp.business.service.formula.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

public class FormulaViewServiceHelper {

    private FormulaViewServiceHelper() {
    }

    /** Whether the page is only viewed (its expression can't be changed). */
    public static boolean isViewStatus(IFormView view) {
        return view != null && view.getFormShowParameter().getStatus() == OperationStatus.VIEW;
    }
}
