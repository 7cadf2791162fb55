package kd.hr.hrcs.bussiness.service.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.Loader;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/** A permission-log message: PermLogService hands each log to its type's handler. */
class PermLogServiceTest {

    /**
     * Handler classes are given by full class name in each log type's handlerclass, so this
     * package prefix must match where the handlers live.
     */
    private static final String H = "kd.hr.hrcs.bussiness.service.perm.log.handler.";

    /**
     * One role's fields: the number has a plain val, the name has one zh_CN value, and the remark
     * and group are empty, so two entry rows are expected.
     */
    private static final String ROLE = "{\"roleNumber\": \"R001\", \"roleName\": \"Role one\", \"fieldModelList\": ["
            + "{\"propName\": \"Number\", \"propNum\": \"rolenumber\", \"val\": \"R001\"},"
            + "{\"propName\": \"Name\", \"propNum\": \"rolename\", \"mulValueList\": [{\"name\": \"zh_CN\", \"value\": \"Role one\"}]},"
            + "{\"propName\": \"Remark\", \"propNum\": \"roleremark\", \"mulValueList\": [{\"name\": \"zh_CN\", \"value\": \"\"}]},"
            + "{\"propName\": \"Group\", \"propNum\": \"rolegroup\", \"val\": \"\"}]}";

    @BeforeEach
    void data() {
        // Reset before loading so that rows a test loaded itself, such as type 1098 and log 504,
        // are gone for the next test.
        Host.reset();
        // toJSONString turns ROLE into a quoted JSON string, so afteropdata and beforeopdata hold
        // the role as text. 501 has only after-data (an add), 502 only before-data (a delete), and
        // 503 neither.
        Host.load("{\"hrcs_permlogtype\": ["
                + "{\"id\": 1010, \"number\": \"ROLEADD\", \"handlerclass\": \"" + H + "RoleAddLogHandler\"},"
                + "{\"id\": 1030, \"number\": \"ROLEDEL\", \"handlerclass\": \"" + H + "RoleDeleteLogHandler\"},"
                + "{\"id\": 1099, \"number\": \"NONE\", \"handlerclass\": \"" + H + "NoSuchLogHandler\"}],"
                + " \"hrcs_permlog\": ["
                + "{\"id\": 501, \"number\": \"L1\", \"logtype\": 1010, \"afteropdata\": " + JSONObject.toJSONString(ROLE) + "},"
                + "{\"id\": 502, \"number\": \"L2\", \"logtype\": 1030, \"beforeopdata\": " + JSONObject.toJSONString(ROLE) + "},"
                + "{\"id\": 503, \"number\": \"L3\", \"logtype\": 1099}]}");
    }

    /**
     * Builds a message-centre consume row whose msgcontent is the base64 of a map whose key
     * permLogId lists the ids to handle.
     */
    private static DynamicObject message(List<Long> permLogIds) {
        Map<String, Object> content = new HashMap<>();
        content.put("permLogId", new ArrayList<>(permLogIds));
        DynamicObject msg = Loader.row("hrcs_msgcenterconsume", new JSONObject());
        msg.set("msgcontent", SerializationUtils.serializeToBase64(content));
        msg.set("msgcenterbo", 77L);
        msg.set("msgsubno", "S1");
        msg.set("msgbusinesstype", 5L);
        return msg;
    }

    private static DynamicObject log(long id) {
        return new HRBaseServiceHelper("hrcs_permlog").loadSingle(id);
    }

    @Test
    void aMessageIsHandledByEachLogsHandler() {
        // One message carries all three logs, and each log is handed to the handler named by its
        // own type.
        HRMServiceResult result = new PermLogService().consumerDyPermLog(message(Arrays.asList(501L, 502L, 503L)));
        assertTrue(result.isSuccess());
        DynamicObject added = log(501);
        assertTrue(added.getBoolean("hashandle"));
        assertEquals("R001", added.getString("rolenumber"));
        DynamicObjectCollection addRows = added.getDynamicObjectCollection("baseinfoentry");
        // the empty remark and group are left out; the name is written one line per language
        assertEquals(2, addRows.size());
        // Row 1 is the name. Each language becomes a "language:value" line ending in a newline, so
        // zh_CN and "Role one" give "zh_CN:Role one\n".
        assertEquals("zh_CN:Role one\n", addRows.get(1).getString("baseinfo_afterdata"));
        DynamicObjectCollection delRows = log(502).getDynamicObjectCollection("baseinfoentry");
        assertEquals(2, delRows.size());
        // For a delete the value moves to the before column and the after column is the empty
        // string.
        assertEquals("R001", delRows.get(0).getString("baseinfo_beforedata"));
        assertEquals("", delRows.get(0).getString("baseinfo_afterdata"));
        // a type without a handler class is skipped; the message still counts as handled
        assertEquals(0, log(503).getDynamicObjectCollection("baseinfoentry").size());
        DynamicObjectCollection consume = Host.query("hrcs_msgconsume", "msgcenter,handlestatus", null);
        // Status "1" is recorded even though log 503 was skipped.
        assertEquals("1", consume.get(0).getString("handlestatus"));
    }

    /** A handler that fails on every log. */
    public static class FailingLogHandler {
        /**
         * The service calls doHandler(DynamicObject) on the class named by the log type. The class
         * is public and static so it can be created by name without an outer instance.
         */
        public void doHandler(DynamicObject dyn) {
            throw new IllegalStateException("handler failed");
        }
    }

    @Test
    void aHandlerThatThrowsAnswersTheMessageAsFailed() {
        // getName gives the nested-class binary name, with a $ before FailingLogHandler, which is
        // the form a by-name class lookup needs.
        Host.load("{\"hrcs_permlogtype\": [{\"id\": 1098, \"number\": \"FAIL\", \"handlerclass\": \""
                + FailingLogHandler.class.getName() + "\"}], \"hrcs_permlog\": [{\"id\": 504, \"number\": \"L4\", \"logtype\": 1098}]}");
        // The call still reports success; the handler's failure shows only as handlestatus "3" on
        // the consume record.
        assertTrue(new PermLogService().consumerDyPermLog(message(Arrays.asList(504L))).isSuccess());
        assertEquals("3", Host.query("hrcs_msgconsume", "handlestatus", null).get(0).getString("handlestatus"));
    }

    @Test
    void anUnreadableMessageIsAnsweredAsFailed() {
        DynamicObject msg = message(Arrays.asList(501L));
        // Text that is not base64 cannot be decoded, so no log id is read and log 501 gets no
        // entries.
        msg.set("msgcontent", "not base64");
        assertTrue(new PermLogService().consumerDyPermLog(msg).isSuccess());
        assertEquals("3", Host.query("hrcs_msgconsume", "handlestatus", null).get(0).getString("handlestatus"));
        assertEquals(0, log(501).getDynamicObjectCollection("baseinfoentry").size());
    }
}
