// Stand-in for the HR base platform (kd.hr.hbp): base class of HR base-data edit plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public class HRDataBaseEdit extends AbstractBasePlugIn {
}
