/*
 * Opens scheme 5401's message tab on the message-center channel, edits the title and the table,
 * saves, and reads back the stored rows by sourceid 5401.
 */
package kd.hr.hrcs.formplugin.web.earlywarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/** The scheme's message template (WarnSceneMsgEdit): texts edited by field name, saved by alias. */
class SchemeMessageScreenTest {

    @BeforeEach
    void setUp() throws IOException {
        Host.reset();
        HostLog.drain();
        try (InputStream in = getClass().getResourceAsStream("/earlywarn-screens.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void theMessageTabShowsNamesAndTheSaveStoresAliases() {
        FormView view = FormView.open("hrcs_warnscheme", Collections.singletonMap("pkId", 5401L));
        view.click("maintabap", "warnmsgtab");
        view.click("channeltab", "msgcenter");
        String title = String.valueOf(view.getControl("msgtitle").getProperties().get("data"));
        // Stored aliases are shown as field names, so the title appears with [姓名].
        assertTrue(title.contains("\"content\":\"[姓名]试用期即将到期\""), title);

        // Saving takes two steps, the toolbar click and then the table's answer with opKey save;
        // the rows are read only after both.
        view.customEvent("msgtitle", "returnMsgTitleText", "[工号]的试用期即将到期");
        view.click("bar_save", null);
        view.customEvent("maintable", "getAllMainTableData",
                "{\"successed\":true,\"opKey\":\"save\",\"dataSource\":[{\"titleline\":\"姓名\",\"dataline\":\"姓名 | 人员\",\"seqrule\":\"1\"}]}");
        DynamicObject conf = Host.query("hrcs_warnmsgconf", "msgtitle", "sourceid = 5401").get(0);
        // Names are turned back into aliases on save: [工号] becomes [#hrpi_person.number], and the
        // table row's 姓名 | 人员 becomes #hrpi_person.name.
        assertEquals("[#hrpi_person.number]的试用期即将到期", conf.getString("msgtitle"));
        DynamicObject row = Host.query("hrcs_warnmsgtable", "dataline,fieldseq", "sourceid = 5401").get(0);
        assertEquals("#hrpi_person.name", row.getString("dataline"));
    }
}
