package kd.hr.hrcs.formplugin.web.perm.role;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * Base of the screens that show a role's data permission (the HR business functions and their
 * dimension ranges) on a card entry; the role-assignment detail screens extend it.
 */
public class HRDataPermPlugin extends HRDynamicFormBasePlugin {
}
