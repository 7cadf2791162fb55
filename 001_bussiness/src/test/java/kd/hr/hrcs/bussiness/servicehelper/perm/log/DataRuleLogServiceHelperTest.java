/*
 * Drives DataRuleLogServiceHelper against an in-memory host loaded with one data rule (DR001 on
 * hrpi_person), two roles and four permission files. A change is recorded by taking the rule's log
 * model before and after an update, attaching the before model to the after one and passing it to
 * dataRuleLogInit, which writes one hrcs_permlog row. That row is then completed by feeding the
 * last published action to PermLogService as a message-centre record. The tests also pin which
 * role holders count as affected, when no log is written, and how compareFilterControls treats
 * empty conditions.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Loader;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.log.PermLogService;
import kd.hr.hrcs.common.constants.perm.log.DataRuleLogModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleLogRoleAssignModel;

/** A data rule's change: its log model, the permission log written, and its handler's entries. */
class DataRuleLogServiceHelperTest {

    /**
     * Id of the data rule under test; it is the id of both its hrcs_datarule row and its
     * perm_datarule row.
     */
    private static final long RULE = 1800000000801L;
    /**
     * Filter condition JSON before the change, one equality on dept.number; D01_D03 widens it to
     * an in list, and the tests expect both to be rendered as readable text.
     */
    private static final String D01 = "{\"filterRow\": [{\"fieldName\": \"dept.number\", \"compareType\": \"=\", \"value\": [\"D01\"]}]}";
    private static final String D01_D03 = "{\"filterRow\": [{\"fieldName\": \"dept.number\", \"compareType\": \"in\", \"value\": [\"D01\", \"D03\"]}]}";

    @BeforeEach
    void data() {
        Host.reset();
        // enablepermlog = 1 turns the permission log on, and log type DRMOD names the handler that
        // fills the log. Role R1 links DR001 for P_VIEW and R2 has no entries; of R1's holders,
        // relation 1601 uses the role's rules (customenable 0), 1602 has its own entry with DR001,
        // and 1603 has customenable 1 but no such entry.
        Host.load("{\"perm_param\": [{\"id\": 1, \"number\": \"enablepermlog\", \"value\": \"1\"}],"
                + " \"hrcs_permlogtype\": [{\"id\": 3015, \"number\": \"DRMOD\","
                + "   \"handlerclass\": \"kd.hr.hrcs.bussiness.service.perm.log.handler.DataRuleModifyLogHandler\"}],"
                + " \"bos_org\": [{\"id\": 100001, \"number\": \"ORG01\", \"name\": \"Head office\"}],"
                + " \"bos_entityobject\": [{\"id\": \"hrpi_person\", \"number\": \"hrpi_person\", \"name\": \"Person\"}],"
                + " \"hrcs_datarule\": [{\"id\": " + RULE + ", \"number\": \"DR001\", \"name\": \"Payroll staff\","
                + "   \"entitynum\": \"hrpi_person\", \"rule\": " + JSONObject.toJSONString(D01) + "}],"
                + " \"perm_datarule\": [{\"id\": " + RULE + "}],"
                + " \"perm_role\": [{\"id\": \"R1\", \"number\": \"HR01\", \"name\": \"Payroll clerk\"},"
                + "   {\"id\": \"R2\", \"number\": \"HR02\", \"name\": \"Sales clerk\"}],"
                + " \"hrcs_role\": [{\"id\": \"R1\", \"property\": \"1\"}, {\"id\": \"R2\", \"property\": \"1\"}],"
                + " \"hrcs_roledatarule\": [{\"id\": 901, \"role\": \"R1\", \"app\": \"41\", \"entitytype\": \"hrpi_person\","
                + "   \"roledataruleentry\": [{\"permitem\": \"P_VIEW\", \"datarule\": " + RULE + "}]},"
                + "   {\"id\": 902, \"role\": \"R2\", \"app\": \"41\", \"entitytype\": \"hrpi_person\", \"roledataruleentry\": []}],"
                + " \"hrcs_userpermfile\": [{\"id\": 1201, \"org\": 100001}, {\"id\": 1202, \"org\": 100001},"
                + "   {\"id\": 1203, \"org\": 100001}, {\"id\": 1204, \"org\": 100001}],"
                + " \"hrcs_userrolerelat\": ["
                + "   {\"id\": 1601, \"permfile\": 1201, \"role\": \"R1\", \"customenable\": \"0\"},"
                + "   {\"id\": 1602, \"permfile\": 1202, \"role\": \"R1\", \"customenable\": \"1\"},"
                + "   {\"id\": 1603, \"permfile\": 1203, \"role\": \"R1\", \"customenable\": \"1\"},"
                + "   {\"id\": 1604, \"permfile\": 1204, \"role\": \"R2\", \"customenable\": \"0\"}],"
                + " \"hrcs_userdatarule\": [{\"id\": 1701, \"userrolerelate\": 1602, \"entitytype\": \"hrpi_person\","
                + "   \"dataruleentry\": [{\"permitem\": \"P_VIEW\", \"datarule\": " + RULE + "}]}]}");
    }

    /**
     * Loads every hrcs_permlog row and fails unless there is exactly one, so each caller also
     * checks that a single log was written.
     */
    private static DynamicObject permLog() {
        DynamicObject[] logs = new HRBaseServiceHelper("hrcs_permlog").loadDynamicObjectArray(new kd.bos.orm.query.QFilter[0]);
        assertEquals(1, logs.length);
        return logs[0];
    }

    @Test
    void aChangedRuleIsLoggedAndItsLogHandled() {
        // The second argument is true for the model taken before the change; its first field value
        // is the stored condition rendered as text.
        DataRuleLogModel before = DataRuleLogServiceHelper.getDataRuleLogModel(RULE, true);
        assertEquals("dept.number = 'D01'", before.getFieldModelList().get(0).getVal());
        HRBaseServiceHelper rules = new HRBaseServiceHelper("hrcs_datarule");
        DynamicObject rule = rules.loadSingle(RULE);
        rule.set("rule", D01_D03);
        rules.updateOne(rule);
        // Returns true here because the two conditions differ.
        assertTrue(DataRuleLogServiceHelper.compareFilterControls("hrpi_person", D01, D01_D03));

        DataRuleLogModel after = DataRuleLogServiceHelper.getDataRuleLogModel(RULE, false);
        // The after model carries the before model so the log can record both states of the rule.
        after.setBeforeDataRuleModel(before);
        DataRuleLogServiceHelper.dataRuleLogInit("modify", after);
        DynamicObject log = permLog();
        // 3015 is the id of the DRMOD type loaded in setup, so the log was written under the
        // modify type.
        assertEquals(3015L, log.getLong("logtype.id"));
        assertEquals("DR001", log.getString("datarulenumber"));

        // the log message published for it, consumed as the message centre hands it on
        List<Map<String, Object>> published = HRProducerServiceHelper.getPublishedActions();
        // The last published action carries the log's parameters; putting them into msgcontent of
        // an empty message-centre row lets consumerDyPermLog run the DRMOD handler on them.
        DynamicObject msg = Loader.row("hrcs_msgcenterconsume", new JSONObject());
        msg.set("msgcontent", published.get(published.size() - 1).get("params"));
        new PermLogService().consumerDyPermLog(msg);
        log = permLog();
        // Once handled, the log is flagged and holds the before and after text, the one affected
        // role R1 and the two affected users, in the order their relations are reached.
        assertTrue(log.getBoolean("hashandle"));
        DynamicObject change = log.getDynamicObjectCollection("baseinfoentry").get(0);
        assertEquals("dept.number = 'D01'", change.getString("baseinfo_beforedata"));
        assertEquals("dept.number in ('D01','D03')", change.getString("baseinfo_afterdata"));
        assertEquals(1, log.getDynamicObjectCollection("influroleentry").size());
        DynamicObjectCollection users = log.getDynamicObjectCollection("influuserentry");
        // Permission files 1202 and 1201 belong to relations 1602 and 1601, the same order
        // getAffectRoleAssignList returns them in.
        assertEquals(List.of(1202L, 1201L), users.stream().map(u -> u.getLong("influuser_permfile")).collect(Collectors.toList()));
    }

    @Test
    void usersAreReachedThroughTheirOwnRulesOrTheRolesRules() {
        List<DataRuleLogRoleAssignModel> reached = DataRuleLogServiceHelper.getDataRuleLogModel(RULE, false).getAffectRoleAssignList();
        // 1602 has its own rule with DR001; 1601 takes R1's rule; 1603 has its own rules without
        // DR001 and R2's holder 1604 is not reached
        assertEquals(List.of(1602L, 1601L), reached.stream().map(DataRuleLogRoleAssignModel::getRelateId).collect(Collectors.toList()));
        // customenable is passed through: 1 for the holder with its own rule, 0 for the one that
        // uses the role's rules.
        assertEquals(List.of("1", "0"), reached.stream().map(DataRuleLogRoleAssignModel::getCustomEnable).collect(Collectors.toList()));
        // The org number is read through permission file 1202's org 100001.
        assertEquals("ORG01", reached.get(0).getPermFileOrgNum());
    }

    @Test
    void nothingIsLoggedWhenPermissionLogIsOffOrTheRuleIsMissing() {
        DataRuleLogModel model = DataRuleLogServiceHelper.getDataRuleLogModel(RULE, true);
        // Pointing the model at a rule id that has no row means dataRuleLogInit writes nothing.
        model.setDataRuleId(1800000000999L);
        DataRuleLogServiceHelper.dataRuleLogInit("modify", model);
        // Loading enablepermlog as 0 switches the log off, so even the existing rule is not
        // logged.
        Host.load("{\"perm_param\": [{\"id\": 1, \"number\": \"enablepermlog\", \"value\": \"0\"}]}");
        DataRuleLogServiceHelper.dataRuleLogInit("modify", DataRuleLogServiceHelper.getDataRuleLogModel(RULE, true));
        assertEquals(0, new HRBaseServiceHelper("hrcs_permlog").count(new kd.bos.orm.query.QFilter[0]));
    }

    @Test
    void anEmptyConditionCountsAsOneEqualsOne() {
        // An empty string and null both count as the condition 1=1, so they compare equal and the
        // method reports no change.
        assertFalse(DataRuleLogServiceHelper.compareFilterControls("hrpi_person", "", null));
        // Going from no condition to D01 is a change, while the same condition on both sides is
        // not.
        assertTrue(DataRuleLogServiceHelper.compareFilterControls("hrpi_person", "", D01));
        assertFalse(DataRuleLogServiceHelper.compareFilterControls("hrpi_person", D01, D01));
    }
}
