// Stand-in for the HR base platform (kd.hr.hbp): base of HR op plug-ins (the host's op plug-in base).
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
