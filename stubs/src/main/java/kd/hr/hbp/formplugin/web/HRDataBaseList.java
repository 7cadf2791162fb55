// Stand-in for the HR base platform (kd.hr.hbp): base class of HR base-data list plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
