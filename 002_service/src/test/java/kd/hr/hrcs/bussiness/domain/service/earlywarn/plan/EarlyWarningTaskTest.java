/*
 * Runs the scheduled early warning end to end. createJobAndPlan builds a schedule job and plan for
 * a scheme read from hrcs_warnscheme and stores their ids on the scheme. Host.task then runs
 * EarlyWarningTask with the job's params, which sends messages through MessageCenterServiceHelper
 * and records the run in hrcs_earlywarn_log. The base data comes from a JSON resource reloaded
 * before each test, and it holds schemes 5401 and 5402 of scene 5301. Tests add rows for
 * conditions, table columns or channels before a run, then check the receivers, titles and
 * contents of the sent messages and the log's status and step results.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The scheduled early warning: the job a scheme's schedule creates, run as the task, through the
 * engine's actions to the message centre, with the run's log.
 */
class EarlyWarningTaskTest {

    static void loadData() {
        Host.reset();
        // Sent messages are kept by the helper, not by Host, so they are cleared separately;
        // otherwise message counts would carry over from one test to the next.
        MessageCenterServiceHelper.clearSentMessages();
        // The resource is read whole as UTF-8, and its checked IOException is wrapped so setUp
        // needs no throws clause.
        try (InputStream in = EarlyWarningTaskTest.class.getResourceAsStream("/earlywarn/earlywarn-data.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeEach
    void setUp() {
        loadData();
    }

    private static DynamicObject scheme(long id) {
        return new HRBaseServiceHelper("hrcs_warnscheme").loadSingle(id);
    }

    /** Creates the scheme's job and plan, and runs the job's task with the job's parameters. */
    private static JobInfo runSchemeJob(long schemeId) {
        // createJobAndPlan must run first, because jobid is read back from the scheme it updates.
        DynamicObject scheme = scheme(schemeId);
        WarnJobAndPlanService.getInstance().createJobAndPlan(scheme);
        JobInfo job = ScheduleServiceHelper.getJob(scheme.getString("jobid"));
        Host.task("EarlyWarningTask", job.getParams());
        return job;
    }

    private static DynamicObjectCollection logOf(long schemeId) {
        return Host.query("hrcs_earlywarn_log", "execstatus,exectype,entryentity.result", "warnscheme.id = " + schemeId);
    }

    private static List<String> results(DynamicObjectCollection log) {
        return log.stream().map(row -> row.getString("entryentity.result")).collect(Collectors.toList());
    }

    @Test
    void theJobWarnsEachReceiverOnceAndAConditionMatchingNobodySendsNothing() {
        JobInfo job = runSchemeJob(5401L);
        // The scheme id travels in the job params as a string and the scene id as a long.
        assertEquals("5401", job.getParams().get("warnSchemeId"));
        assertEquals(5301L, job.getParams().get("warnSceneId"));

        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        // receiver 11 is listed twice; the message names its receiver, so one message each
        assertEquals(2, sent.size());
        // Messages go out in receiver order 12, then 11, one for each distinct receiver.
        assertEquals("[12]", sent.get(0).getUserIds().toString());
        assertEquals("[11]", sent.get(1).getUserIds().toString());
        MessageInfo first = sent.get(0);
        assertEquals("试用期提醒：共2人", first.getMessageTitle().getLocaleValue());
        String content = first.getMessageContent().getLocaleValue();
        assertTrue(content.contains("李强，以下员工仍在试用期：陈静、王芳"), content);
        // the table is sorted by number, descending, as the message table asks
        assertTrue(content.indexOf("<td>E003</td>") < content.indexOf("<td>E001</td>"), content);
        // The row for E002 is not in the table, and neither is the text "Probation".
        assertTrue(!content.contains("E002") && !content.contains("Probation"), content);
        assertEquals("messagecenter", first.getNotifyType());

        DynamicObjectCollection log = logOf(5401L);
        // Status "1" for this run; scheme 5402 further down fetches no rows and logs status "0".
        assertEquals("1", log.get(0).getString("execstatus"));
        assertEquals("0", log.get(0).getString("exectype"));
        assertTrue(results(log).contains("取数成功,本次取数共[2]条"), results(log).toString());
        assertTrue(results(log).contains("成功发送消息[2]条"), results(log).toString());

        // Scheme 5402's condition matches nobody: the message count stays at 2, and no step result
        // starts with the message-processing prefix.
        runSchemeJob(5402L);
        assertEquals(2, MessageCenterServiceHelper.getSentMessages().size());
        DynamicObjectCollection failed = logOf(5402L);
        assertEquals("0", failed.get(0).getString("execstatus"));
        assertTrue(results(failed).contains("取数成功,本次取数共[0]条"), results(failed).toString());
        assertTrue(results(failed).stream().noneMatch(r -> r.startsWith("开始处理消息")), results(failed).toString());
    }

    @Test
    void theSchemesAdvancedConditionNarrowsTheRun() {
        // A calculated boolean field from source warnscheme 5401 with the advanced-condition
        // number that excludes E001, so the title's count drops from 2 to 1.
        Host.load("{\"hrcs_warncalfield\":[{\"number\":\"AD_CONDITION_CAL_FIELD_NUMBER\",\"type\":\"simple\",\"valuetype\":\"boolean\","
                + "\"expr\":\"$hrpi_person.number$ != \\\"E001\\\"\",\"source\":\"warnscheme\",\"sourceid\":5401}]}");
        runSchemeJob(5401L);
        assertEquals("试用期提醒：共1人", MessageCenterServiceHelper.getSentMessages().get(0).getMessageTitle().getLocaleValue());
    }

    @Test
    void aTableColumnOfTheReceiversNameShowsEachReceiverTheirOwnName() {
        // A third table column whose data line is @receivername, so each receiver's table must
        // show only that receiver's own name.
        Host.load("{\"hrcs_warnmsgtable\":[{\"id\":5603,\"sourceid\":5401,\"sourcetype\":\"hrcs_warnscheme\",\"channel\":\"msgcenter\","
                + "\"localeid\":\"zh_CN\",\"titleline\":\"收件人\",\"dataline\":\"@receivername\",\"fieldseq\":3}]}");
        runSchemeJob(5401L);
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        String toLiQiang = sent.get(0).getMessageContent().getLocaleValue();
        String toZhangMin = sent.get(1).getMessageContent().getLocaleValue();
        assertTrue(toLiQiang.contains("<td>李强</td>") && !toLiQiang.contains("<td>张敏</td>"), toLiQiang);
        assertTrue(toZhangMin.contains("<td>张敏</td>") && !toZhangMin.contains("<td>李强</td>"), toZhangMin);
    }

    @Test
    void aSecondChannelNamingTheReceiverLeavesTheFirstChannelsMessagesAsTheyAre() {
        // A second message config on the email channel whose body names the receiver. Two
        // receivers on two channels give 4 messages.
        Host.load("{\"hrcs_warnmsgconf\":[{\"id\":5504,\"sourceid\":5401,\"channel\":\"email\",\"localeid\":\"zh_CN\","
                + "\"msgtitle\":\"试用期提醒\",\"msgmain\":\"[@receivername]：[#hrpi_person.name]\",\"msgconclusion\":\"人力资源部\"}]}");
        runSchemeJob(5401L);
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        // one message a receiver on each channel, each naming its own receiver
        assertEquals(4, sent.size());
        for (MessageInfo message : sent) {
            String content = message.getMessageContent().getLocaleValue();
            // The name that must be absent is chosen by the message's receiver: for receiver 11 it
            // is the other receiver's name, and otherwise the reverse.
            String other = message.getUserIds().contains(11L) ? "李强" : "张敏";
            assertTrue(!content.contains(other), message.getUserIds() + " " + content);
        }
    }

    @Test
    void aRunWithoutASceneOrOnAMissingSchemeSendsNothing() {
        // With no warnSceneId in the params, the task writes no log at all.
        Map<String, Object> params = new HashMap<>();
        params.put("warnSchemeId", "5401");
        Host.task("EarlyWarningTask", params);
        assertTrue(Host.query("hrcs_earlywarn_log", "id", null).isEmpty());

        // A scene with a scheme id that does not exist writes a log with status "0" and a result
        // reporting that the scheme could not be fetched, and sends nothing.
        params.put("warnSchemeId", "9999");
        params.put("warnSceneId", 5301L);
        Host.task("EarlyWarningTask", params);
        DynamicObjectCollection log = Host.query("hrcs_earlywarn_log", "execstatus,entryentity.result", null);
        assertEquals("0", log.get(0).getString("execstatus"));
        assertTrue(results(log).stream().anyMatch(r -> r.contains("监控方案获取失败")), results(log).toString());
        assertTrue(MessageCenterServiceHelper.getSentMessages().isEmpty());
    }

    @Test
    void theScheduleFollowsTheRepeatSettingsAndResavingReplacesTheOldJob() {
        // Scheme 5402 repeats weekly, which gives a Quartz-style cron firing at 9:00 on weekdays 2
        // and 6, with the plan's end time at hour 23.
        DynamicObject weekly = scheme(5402L);
        WarnJobAndPlanService.getInstance().createJobAndPlan(weekly);
        PlanInfo weeklyPlan = ScheduleServiceHelper.getPlan(weekly.getString("planid"));
        assertEquals("0 0 9 ? * 2,6", weeklyPlan.getCronExpression());
        assertEquals(23, weeklyPlan.getEndTime().get(java.util.Calendar.HOUR_OF_DAY));

        DynamicObject monthly = scheme(5401L);
        // With repeatperiod "2" the month days "15,L,15" give two plans, because the repeated 15
        // is dropped; the "L" (last day) plan comes first. The weekday value is cleared to null.
        monthly.set("repeatperiod", "2");
        monthly.set("monthday", "15,L,15");
        monthly.set("weekday", "[1]");
        WarnJobAndPlanService.getInstance().createJobAndPlan(monthly);
        String[] planIds = monthly.getString("planid").split(",");
        assertEquals(2, planIds.length);
        assertEquals("0 0 9 L * ?", ScheduleServiceHelper.getPlan(planIds[0]).getCronExpression());
        assertEquals("0 0 9 15 * ?", ScheduleServiceHelper.getPlan(planIds[1]).getCronExpression());
        assertNull(monthly.get("weekday"));
        // The old job id is kept to check, after the next save, that it was deleted.
        String oldJob = monthly.getString("jobid");

        // With repeatperiod "3", yearday "12-31" becomes cron "0 0 9 31 12 ?". Resaving deletes
        // the old job and both old plans and leaves a single plan id.
        monthly.set("repeatperiod", "3");
        monthly.set("yearday", "12-31");
        WarnJobAndPlanService.getInstance().createJobAndPlan(monthly);
        assertNull(ScheduleServiceHelper.getJob(oldJob));
        assertNull(ScheduleServiceHelper.getPlan(planIds[0]));
        assertNull(ScheduleServiceHelper.getPlan(planIds[1]));
        assertEquals("0 0 9 31 12 ?", ScheduleServiceHelper.getPlan(monthly.getString("planid")).getCronExpression());
    }
}
