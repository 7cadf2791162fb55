// Stand-in for the HR base platform (kd.hr.hbp): common edit plug-in of HR base data.
package kd.hr.hbp.formplugin.web;

public class HRBaseDataCommonEdit extends HRDataBaseEdit {
}
