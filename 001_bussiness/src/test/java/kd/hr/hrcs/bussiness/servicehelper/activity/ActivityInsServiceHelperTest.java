package kd.hr.hrcs.bussiness.servicehelper.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Consent, reject and terminate of an activity task, on the workflow stand-in.
 */
class ActivityInsServiceHelperTest {

    private static final long ADMIN = 1L;
    private static final long OTHER = 2L;
    private static final long WF_TASK = 5001L;

    private long insId;
    private long schemeId;

    @BeforeEach
    void setUp() {
        // setUp also runs again in the middle of tests, so the store is cleared first. insId and
        // schemeId are then reassigned to the new rows.
        Store.clear();
        user(ADMIN, "Admin");
        user(OTHER, "Other");
        long activityId = save("hrcs_activity", "number", "ACT1");
        HRBaseServiceHelper schemes = new HRBaseServiceHelper("hrcs_activityscheme");
        DynamicObject scheme = schemes.generateEmptyDynamicObject();
        scheme.set("number", "S1");
        scheme.set("version", "1");
        DynamicObject entry = scheme.getDynamicObjectCollection("actschemeentry").addNew();
        entry.set("activity", activityId);
        entry.set("tasktheme", "Check the contract");
        DynamicObject info = entry.getDynamicObjectCollection("actinfo").addNew();
        // flowparam decides what reject does to the workflow. With 1 the workflow task is
        // completed with a decision, with 2 it is left in place, and 7 is refused with
        // KDBizException.
        info.set("checkhandler", "1");
        info.set("flowparam", 1);
        schemeId = (Long) ((DynamicObject) schemes.saveOne(scheme)).getPkValue();

        HRBaseServiceHelper tasks = new HRBaseServiceHelper("wf_task");
        DynamicObject task = tasks.generateEmptyDynamicObject();
        // The fixed id ties the instance's wfcurtaskid to this task and lets comment() find the
        // decision written for it.
        task.set("id", WF_TASK);
        task.set("name", "Check");
        // Participants are user ids written as text; ADMIN is the only one.
        task.set("participants", String.valueOf(ADMIN));
        tasks.saveOne(task);

        HRBaseServiceHelper insHelper = new HRBaseServiceHelper("hrcs_activityins");
        DynamicObject ins = insHelper.generateEmptyDynamicObject();
        ins.set("actscheme", schemeId);
        ins.set("activity", activityId);
        // The instance starts at "20". Consent moves it to "40", reject to "30" and terminate to
        // "50", and only an instance at "20" can be acted on.
        ins.set("taskstatus", "20");
        ins.set("wfcurtaskid", WF_TASK);
        ins.set("wfprocessinsid", 9001L);
        ins.set("wfnode", "node1");
        // Only users in handlers may act. The permission test swaps this entry to OTHER so that
        // ADMIN is refused.
        DynamicObject handler = ins.getDynamicObjectCollection("handlers").addNew();
        handler.set("fbasedataid", ADMIN);
        insId = (Long) ((DynamicObject) insHelper.saveOne(ins)).getPkValue();
    }

    private static void user(long id, String name) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_user");
        DynamicObject user = helper.generateEmptyDynamicObject();
        user.set("id", id);
        user.set("name", name);
        helper.saveOne(user);
    }

    private static long save(String entity, String field, Object value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set(field, value);
        return (Long) ((DynamicObject) helper.saveOne(row)).getPkValue();
    }

    private DynamicObject ins() {
        return new HRBaseServiceHelper("hrcs_activityins").loadDynamicObject(insId);
    }

    /**
     * Reads the workflow comment written for WF_TASK. Its decision is "consent", "reject" or
     * "terminal" for the three actions.
     */
    private static DynamicObject comment() {
        return new HRBaseServiceHelper("wf_hicomment").queryOne("taskid,decision,userid",
            new QFilter[] {new QFilter("taskid", "=", WF_TASK)});
    }

    /**
     * Walks scheme, then first actschemeentry, then first actinfo; setUp creates exactly one of
     * each.
     */
    private void setFlowParam(int flowParam) {
        HRBaseServiceHelper schemes = new HRBaseServiceHelper("hrcs_activityscheme");
        DynamicObject scheme = schemes.loadDynamicObject(schemeId);
        scheme.getDynamicObjectCollection("actschemeentry").get(0).getDynamicObjectCollection("actinfo").get(0)
            .set("flowparam", flowParam);
        schemes.updateOne(scheme);
    }

    @Test
    void consentHandlesTheTaskAndCompletesTheWorkflowTask() {
        OperationResult result = ActivityInsServiceHelper.consent(insId, ADMIN, "fine");

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorInfo()));
        assertEquals("40", ins().getString("taskstatus"));
        DynamicObject rec = new HRBaseServiceHelper("hrcs_actassignrec").queryOne("assigntype,description",
            new QFilter[] {new QFilter("activityins", "=", insId)});
        assertEquals("CONSENT", rec.getString("assigntype"));
        assertEquals("fine", rec.getString("description"));
        assertEquals("consent", comment().getString("decision"));
        assertNull(new HRBaseServiceHelper("wf_task").loadDynamicObject(WF_TASK), "the workflow task is done");
        DynamicObject log = new HRBaseServiceHelper("hrcs_activitynodelog").queryOne("pretaskstatus,taskstatus,event",
            new QFilter[0]);
        assertEquals("20", log.getString("pretaskstatus"));
        assertEquals("CONSENT", log.getString("event"));
    }

    @Test
    void rejectAndTerminateTellTheWorkflowTheirDecision() {
        assertTrue(ActivityInsServiceHelper.reject(insId, ADMIN, "redo").isSuccess());
        assertEquals("30", ins().getString("taskstatus"));
        assertEquals("reject", comment().getString("decision"));

        // The reject above left the instance at "30", so the data is rebuilt to get a fresh
        // instance at "20" before terminating.
        setUp();
        assertTrue(ActivityInsServiceHelper.terminate(insId, ADMIN, "stop").isSuccess());
        assertEquals("50", ins().getString("taskstatus"));
        assertEquals("terminal", comment().getString("decision"));
    }

    @Test
    void onlyAHandlerMayConsentAndOnlyARunningTask() {
        HRBaseServiceHelper insHelper = new HRBaseServiceHelper("hrcs_activityins");
        DynamicObject ins = ins();
        ins.getDynamicObjectCollection("handlers").get(0).set("fbasedataid", OTHER);
        insHelper.updateOne(ins);
        OperationResult notHandler = ActivityInsServiceHelper.consent(insId, ADMIN, "fine");
        assertFalse(notHandler.isSuccess());
        assertEquals("20", ins().getString("taskstatus"));

        // The first terminate moves the status to "50", so the second finds no running task.
        ActivityInsServiceHelper.terminate(insId, ADMIN, "stop");
        OperationResult again = ActivityInsServiceHelper.terminate(insId, ADMIN, "stop");
        assertFalse(again.isSuccess(), "a terminated task is not running any more");
        // -1 matches no instance, and the result is a failure rather than an exception.
        assertFalse(ActivityInsServiceHelper.consent(-1L, ADMIN, "x").isSuccess(), "a missing task");
    }

    @Test
    void flowByActivateLeavesTheWorkflowAloneOnReject() {
        setFlowParam(2);
        assertTrue(ActivityInsServiceHelper.reject(insId, ADMIN, "redo").isSuccess());
        assertEquals("30", ins().getString("taskstatus"));
        // With flowparam 2 the workflow task still exists after the reject.
        assertNotNull(new HRBaseServiceHelper("wf_task").loadDynamicObject(WF_TASK));

        setUp();
        setFlowParam(7);
        assertThrows(KDBizException.class, () -> ActivityInsServiceHelper.reject(insId, ADMIN, "redo"));
    }
}
