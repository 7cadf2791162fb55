package kd.hr.hrcs.bussiness.servicehelper.label;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Label policies (hrcs_lblstrategy: a label computed for a label object, with the number of its
 * last run), their runs (hrcs_labelpolicytask) and the entities of label objects
 * (hrcs_labelobjectrel: the object's main entity and its parent, with their joins).
 */
public class LabelPolicyServiceHelper {

    private static final String POLICY = "hrcs_lblstrategy";
    private static final String POLICY_TASK = "hrcs_labelpolicytask";
    private static final String OBJECT_ENTITY = "hrcs_labelobjectrel";

    /**
     * Public because callers create an instance to use getPolicy.
     */
    public LabelPolicyServiceHelper() {
    }

    public static DynamicObject getPolicyDy(Long policyId) {
        return new HRBaseServiceHelper(POLICY).loadDynamicObject(new QFilter[] {new QFilter("id", "=", policyId)});
    }

    /** The policy, as the result screen asks for it; the same row as getPolicyDy. */
    public DynamicObject getPolicy(Long policyId) {
        return getPolicyDy(policyId);
    }

    /**
     * The label object a policy computes its label for, or 0 when there is no such policy.
     */
    public static long getObjectIdByPolicyId(Long policyId) {
        DynamicObject policy = getPolicyDy(policyId);
        // 0 stands for no policy, so callers test for 0 rather than null.
        return policy == null ? 0L : policy.getLong("labelobject.id");
    }

    /**
     * The label a policy computes, or 0 when there is no such policy.
     */
    public static long getLabelByPolicyId(Long policyId) {
        DynamicObject policy = getPolicyDy(policyId);
        return policy == null ? 0L : policy.getLong("label.id");
    }

    /**
     * The policies of a label on a label object.
     */
    public static DynamicObject[] getPolicyDyns(Long labelObjectId, Long labelId) {
        return new HRBaseServiceHelper(POLICY).loadDynamicObjectArray(new QFilter[] {
            new QFilter("labelobject", "=", labelObjectId), new QFilter("label", "=", labelId)});
    }

    /**
     * The run whose results are shown: the policy's last finished run.
     */
    public static String getViewTaskNumber(Long policyId) {
        DynamicObject policy = new HRBaseServiceHelper(POLICY).queryOne("lasttasknumber",
            new QFilter[] {new QFilter("id", "=", policyId)});
        // Null when there is no such policy.
        return policy == null ? null : policy.getString("lasttasknumber");
    }

    /**
     * Records the state of a run of the policy: "1" running, "2" finished, "3" failed.
     */
    public static void updatePolicyTask(Long policyId, String taskNumber, String status, String message) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(POLICY_TASK);
        DynamicObject task = helper.loadDynamicObject(new QFilter[] {
            new QFilter("policy", "=", policyId), new QFilter("tasknumber", "=", taskNumber)});
        // A run's row is identified by policy and task number. The first report for a run creates
        // the row.
        boolean isNew = task == null;
        if (isNew) {
            task = helper.generateEmptyDynamicObject();
            task.set("policy", policyId);
            task.set("tasknumber", taskNumber);
            // The start time is set only when the row is created, so later reports keep it.
            task.set("starttime", TimeServiceHelper.now());
        }
        task.set("taskstatus", status);
        // An empty message is stored as null, which clears the message of an earlier report.
        task.set("message", HRStringUtils.isEmpty(message) ? null : message);
        // Both finished and failed end a run. A repeated end report moves the end time again.
        if ("2".equals(status) || "3".equals(status)) {
            task.set("endtime", TimeServiceHelper.now());
        }
        // New rows are saved and existing rows are updated.
        if (isNew) {
            helper.saveOne(task);
        } else {
            helper.updateOne(task);
        }
    }

    /**
     * The parent entity of a label object whose data are rows under a parent (e.g. a person's
     * education rows), or null.
     */
    public static DynamicObject getParentByObjectId(Long labelObjectId) {
        return entityOf(labelObjectId, "parent");
    }

    /**
     * The main entity of a label object.
     */
    public static DynamicObject getEntryByObjectId(Long labelObjectId) {
        return entityOf(labelObjectId, "main");
    }

    /**
     * The joins from the main entity to the other entities of the label object.
     */
    public static DynamicObject[] getMainEntityRelation(Long labelObjectId, String mainEntityNumber) {
        return new HRBaseServiceHelper("hrcs_labelobjentityrel").loadDynamicObjectArray(new QFilter[] {
            new QFilter("labelobject", "=", labelObjectId), new QFilter("entitynumber", "=", mainEntityNumber)});
    }

    /**
     * role is "main" or "parent". Only the listed fields are read, and null means the object has
     * no entity in that role.
     */
    private static DynamicObject entityOf(Long labelObjectId, String role) {
        return new HRBaseServiceHelper(OBJECT_ENTITY).queryOne("id,entitynumber,entityalias,entityrole",
            new QFilter[] {new QFilter("labelobject", "=", labelObjectId), new QFilter("entityrole", "=", role)});
    }
}
