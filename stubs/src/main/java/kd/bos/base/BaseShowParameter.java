// Stand-in for the host platform (kd.bos): open parameter of a base-data edit form (with the row's pk).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
