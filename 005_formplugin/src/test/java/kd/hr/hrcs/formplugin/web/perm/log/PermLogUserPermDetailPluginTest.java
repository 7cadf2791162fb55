/*
 * Opens the user-permission log detail form for log 9304. It checks that the base-info rows are
 * placed by a fixed field order, with blank values shown as "-". It also checks that the role info
 * keeps two trailing spaces when the role has no name.
 */
package kd.hr.hrcs.formplugin.web.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * Permission-log detail of a user's permission: base-info rows take the fixed field order, blanks show "-".
 */
class PermLogUserPermDetailPluginTest {

    @BeforeEach
    void data() {
        Host.reset();
        FormView.reset();
        HostLog.drain();
        Host.load("{\"hrcs_permlog\": [{\"id\": 9304, \"number\": \"LOG-4\", \"rolenumber\": \"R01\","
                + "  \"baseinfoentry\": [{\"baseinfo_changefield\": \"有效期\", \"baseinfo_beforedata\": \"\", \"baseinfo_afterdata\": \"2027\"},"
                + "    {\"baseinfo_changefield\": \"姓名\", \"baseinfo_beforedata\": \"Ann\", \"baseinfo_afterdata\": \"Ann\"}]}]}");
    }

    @Test
    void baseInfoRowsGetTheirPlaceInTheFieldOrderAndARoleWithoutNameKeepsTheDoubleSpace() {
        FormView view = FormView.open("hrcs_permloguserpermdetail", Collections.singletonMap("pkId", 9304L));
        DynamicObjectCollection rows = ((BillList) view.getControl("billlistaprolebaseinfo")).getRows();
        // The 姓名 row comes first with seq 1. The 有效期 row, listed first in the data, comes second
        // with seq 6, and its empty before-value shows as "-".
        assertEquals(1, rows.get(0).getInt("fseq"));
        assertEquals(6, rows.get(1).getInt("fseq"));
        assertEquals("-", rows.get(1).getString("baseinfoentry.baseinfo_beforedata"));
        assertEquals("R01  ", view.getModel().getValue("roleinfo"));
    }
}
