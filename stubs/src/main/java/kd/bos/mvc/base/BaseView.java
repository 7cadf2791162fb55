// Stand-in for the host platform (kd.bos): the view of a base-data edit form (also used for plain forms).
package kd.bos.mvc.base;

import kd.bos.mvc.bill.BillView;

public class BaseView extends BillView {
}
