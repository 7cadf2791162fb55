/*
 * Drives the message consumer service by name through Host and checks the rows it leaves behind.
 * Before each test, data() rebuilds Host's data from the shared fixture. Each test then builds one
 * hrcs_msgprobo message with msg and passes it to consumerSaveMsg or consumerDyPerm. It asserts
 * the call's success flag, then reads hrcs_userpermfile, hrcs_userrolerelat, hrcs_msgconsume or
 * hrcs_dynamsgdealtrace through Host.query. The formula test loads extra rows on top of the
 * fixture before it calls the service.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * The message consumer service, called by name with messages of examples/msgconsumer-data.json: two
 * hires from the person-change service stand-in (record 5301 Dana, user 21; 5302 Eli, user 22, whose
 * permission file is disabled and who holds role R_PLANT by hand); scheme SCH_HIRE grants R_SALES for 365
 * days, SCH_MOVE takes R_PLANT.
 */
class HRCSMsgConsumerServiceTest {

    private static final String SERVICE = "HRCSMsgConsumerService";

    /** Serialized {recordId: 5301L} and {recordId: 5302L}. */
    private static final String HIRE_DANA = "rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAABdAAIcmVjb3JkSWRzcgAOamF2YS5sYW5nLkxvbmc7i+SQzI8j3wIAAUoABXZhbHVleHIAEGphdmEubGFuZy5OdW1iZXKGrJUdC5TgiwIAAHhwAAAAAAAAFLV4";

    private static final String HIRE_ELI = "rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAABdAAIcmVjb3JkSWRzcgAOamF2YS5sYW5nLkxvbmc7i+SQzI8j3wIAAUoABXZhbHVleHIAEGphdmEubGFuZy5OdW1iZXKGrJUdC5TgiwIAAHhwAAAAAAAAFLZ4";

    @BeforeEach
    void data() throws IOException {
        // Reset comes before load so that each test starts from Host.reset's state, not from the
        // rows an earlier test loaded.
        Host.reset();
        // System properties are global to the JVM, so the value is set again before every test to
        // keep it the same for each one.
        System.setProperty("isDynaPermConsumeDelay", "false");
        // The relative path resolves against the working directory, so the tests must run from the
        // folder that holds examples/.
        Host.load(Files.readString(Path.of("examples/msgconsumer-data.json")));
    }

    /**
     * Builds a one-element JSON array. Name, business type and action are fixed, so tests vary
     * only the message number, the message-center id, the subscriber and the content.
     */
    private static String msg(String number, long msgCenterId, String subscriber, String content) {
        // Content is pasted in without escaping, so it must contain no double quote or backslash;
        // the content strings in these tests contain neither.
        return "[{\"$entity\": \"hrcs_msgprobo\", \"number\": \"" + number + "\", \"name\": \"hire\", \"msgcenterbo\": "
            + msgCenterId + ", \"msgsubno\": \"" + subscriber + "\", \"msgbusinesstype\": 1, \"msgaction\": 5001,"
            + " \"msgcontent\": \"" + content + "\"}]";
    }

    @Test
    void aHireCreatesOrEnablesThePermissionFileOfThePersonsUser() {
        assertTrue(((HRMServiceResult) Host.call(SERVICE, "consumerSaveMsg", msg("MSG-H1", 6301, "SUB_FILE", HIRE_DANA))).isSuccess());
        // Eli is the second case: a file exists but is disabled, so the hire enables it instead of
        // creating one.
        assertTrue(((HRMServiceResult) Host.call(SERVICE, "consumerSaveMsg", msg("MSG-H2", 6302, "SUB_FILE", HIRE_ELI))).isSuccess());
        // Only get(0) is read, so a query for one user assumes the service leaves a single file
        // row for that user.
        List<DynamicObject> files = Host.query("hrcs_userpermfile", "user.id,permfileenable,description", "user.id = 21");
        assertEquals("1", files.get(0).getString("permfileenable"));
        assertEquals("由人员的hire自动创建", files.get(0).getString("description"));
        files = Host.query("hrcs_userpermfile", "user.id,permfileenable,description", "user.id = 22");
        assertEquals("1", files.get(0).getString("permfileenable"));
        assertEquals("由人员的hire自动生效", files.get(0).getString("description"));
        // The status check reads only the first SUB_FILE consume row; here that is the one written
        // for MSG-H1.
        assertEquals("1", Host.query("hrcs_msgconsume", "handlestatus", "msgsubno = 'SUB_FILE'").get(0).getString("handlestatus"));
    }

    @Test
    void aHireOfAPersonWithoutAUserIsHandledWithoutAFile() {
        // Adds person 4302 with no user field, so the hire has no user whose file it could create
        // or enable.
        Host.load("{\"hrpi_person\": [{\"id\": 4302, \"number\": \"P-4302\", \"name\": \"Eli\"}]}");
        assertTrue(((HRMServiceResult) Host.call(SERVICE, "consumerSaveMsg", msg("MSG-H2", 6302, "SUB_FILE", HIRE_ELI))).isSuccess());
        // Eli's fixture file stays at "0", which shows the call changed no file, yet the message
        // still counts as handled below.
        assertEquals("0", Host.query("hrcs_userpermfile", "permfileenable", "user.id = 22").get(0).getString("permfileenable"));
        assertEquals("1", Host.query("hrcs_msgconsume", "handlestatus", "msgsubno = 'SUB_FILE'").get(0).getString("handlestatus"));
    }

    @Test
    void aHireGrantsTheSchemesRoleForItsDaysTakesTheHandGivenOneAndAnUnreadableMessageFails() {
        assertTrue(((HRMServiceResult) Host.call(SERVICE, "consumerDyPerm", msg("MSG-H1", 6301, "SUB_DYPERM", HIRE_DANA))).isSuccess());
        assertTrue(((HRMServiceResult) Host.call(SERVICE, "consumerDyPerm", msg("MSG-H2", 6302, "SUB_DYPERM", HIRE_ELI))).isSuccess());
        // A null filter returns every role relation, including any left by the fixture.
        List<DynamicObject> relats = Host.query("hrcs_userrolerelat", "user.id,role.id,scheme.id,validend", null);
        // Both assertions together require one relation per hire and no other role in this entity,
        // so nothing hand-given survives the hires.
        assertEquals(2, relats.size());
        for (DynamicObject relat : relats) {
            assertEquals("9001", relat.getString("role.id"));
            assertEquals(5901L, relat.getLong("scheme.id"));
            // The grant lasts 365 days, and the bound sits 300 days ahead. The long suffix
            // matters: 300 × 86,400,000 = 25,920,000,000 ms, which would overflow an int.
            assertTrue(relat.getDate("validend").after(new java.util.Date(System.currentTimeMillis() + 300L * 86400000L)));
        }
        assertEquals("1", Host.query("hrcs_msgconsume", "handlestatus", "msgcenter.number = 'MSG-H2' and msgsubno = 'SUB_DYPERM'")
            .get(0).getString("handlestatus"));
        // This call gets a new message number, so its failure is recorded apart from MSG-H1 and
        // MSG-H2.
        assertFalse(((HRMServiceResult) Host.call(SERVICE, "consumerDyPerm", msg("MSG-H9", 6309, "SUB_DYPERM", "bm90IGEgbWFw"))).isSuccess());
        DynamicObject failed = Host.query("hrcs_msgconsume", "handlestatus,consumemsg", "msgcenter.number = 'MSG-H9'").get(0);
        // Status "3" together with the message "dynamic permission handling failed" is how a
        // failed consume is stored, in contrast to "1" for handled.
        assertEquals("3", failed.getString("handlestatus"));
        assertEquals("动态权限处理失败", failed.getString("consumemsg"));
    }

    @Test
    void aFormulaOnTwoFieldsOfTheBillGivesOneValuePerRow() {
        // scheme SCH_BILL's condition is on a parameter whose formula reads the name and number of the hire's bill
        Host.load("{\"bos_entityobject\": [{\"id\": 5841, \"number\": \"hrcs_msgcentertest\"}],"
            + " \"hrcs_msgcentertest\": [{\"id\": 9101, \"number\": \"B-1\", \"name\": \"Dana\"}],"
            + " \"hpfs_chgrecord\": [{\"id\": 5301, \"billid\": 9101, \"billsource\": \"hrcs_msgcentertest\", \"billno\": \"HIRE-1\","
            + " \"depemp\": 4401, \"employee\": 4201, \"person\": 4301, \"cmpemp\": 4501}],"
            + " \"hrcs_dynaruleparam\": [{\"id\": 5811, \"number\": \"BILL\", \"datatype\": \"text\"}],"
            + " \"hrcs_dynapublisherds\": [{\"id\": 5821, \"number\": \"PDS_BILL\", \"sourceclassify\": \"1\", \"entitytype\": 5841}],"
            + " \"hrcs_dynaformula\": [{\"id\": 5831, \"number\": \"F_BILL\", \"executeexp\": \"R = id5821_name\","
            + " \"dependentcalitem\": \"id5821_name,id5821_number\", \"resultitemuniquecode\": \"R\", \"resultitemdatatype\": \"text\"}],"
            + " \"hrcs_dynadatasource\": [{\"id\": 5701, \"number\": \"DS_HIRE\", \"msgpublisher\": 5101, \"enable\": \"1\","
            + " \"personentry\": [{\"personclass\": \"2\", \"personnameitem\": 5801}],"
            + " \"paramentry\": [{\"ruleparam\": 5811, \"fetchmode\": \"2\", \"dynaformula\": 5831}]}],"
            + " \"hrcs_dynascheme\": [{\"id\": 5903, \"number\": \"SCH_BILL\", \"sourcevid\": 5903, \"iscurrentversion\": \"1\","
            + " \"enable\": \"1\", \"status\": \"C\", \"authaction\": \"1\", \"assigndays\": 365,"
            + " \"assignsceneentry\": [{\"assignscene\": 5601, \"assignpersonitem\": 5801}], \"roleentry\": [{\"role\": \"9001\"}],"
            + " \"condition\": \"{\\\"conditionExpressStr\\\": \\\"T01\\\", \\\"conditionList\\\": [{\\\"param\\\": \\\"5811\\\","
            + " \\\"operators\\\": \\\"notnull\\\", \\\"value\\\": \\\"\\\"}]}\"}]}");
        // The call's result is not asserted; only the trace row the service writes is checked.
        Host.call(SERVICE, "consumerDyPerm", msg("MSG-H1", 6301, "SUB_DYPERM", HIRE_DANA));
        // The formula depends on both the bill's name and number but assigns only the name to R.
        // The trace therefore holds one map per row, keyed by parameter 5811 with the value Dana
        // from bill 9101, and not "B-1".
        assertEquals("[{5811=Dana}]", Host.query("hrcs_dynamsgdealtrace", "ruleparamcalentry.ruleparamval", null)
            .get(0).getString("ruleparamcalentry.ruleparamval"));
    }
}
