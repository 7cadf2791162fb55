package kd.hr.hrcs.formplugin.web.perm.role;

/**
 * Quick add-new of a base-data data rule from a role's property-rule entry: the new rule opens,
 * as a dialog, for the base data the row's property comes from (its "entitynum" parameter).
 */
public class BdDataRuleBeforeQuickAddListener extends DataRuleBeforeQuickAddListener {

    private static final long serialVersionUID = 1L;

    /**
     * The property's base-data number becomes the new rule's "entitynum".
     */
    public BdDataRuleBeforeQuickAddListener(String propEntityNum) {
        super(propEntityNum);
    }
}
