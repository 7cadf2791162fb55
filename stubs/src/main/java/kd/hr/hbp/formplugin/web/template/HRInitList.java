// Stand-in for the HR base platform (kd.hr.hbp): the template list plug-in of HR lists.
package kd.hr.hbp.formplugin.web.template;

import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class HRInitList extends HRDataBaseList {
}
