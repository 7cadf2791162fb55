/*
 * Opens the receiver page under scene 5301, picks related party 9002 from its grid, then closes
 * label marks. After each step it checks the picked receivers, the grid's selected rows and the 已选
 * count.
 */
package kd.hr.hrcs.formplugin.web.earlywarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.earlywarn.utils.ReceiverPageUtil;

/** The receivers' pre-selection panel (WarningSceneReceiverGroupPlugin): closing a receiver's label drops it. */
class ReceiverGroupScreenTest {

    @BeforeEach
    void setUp() throws IOException {
        Host.reset();
        HostLog.drain();
        // Same fixture as the other screen tests, read as UTF-8 and reloaded after the reset.
        try (InputStream in = getClass().getResourceAsStream("/earlywarn-screens.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void closingAPickedPartysLabelDropsTheReceiverAndUnpicksItsRow() {
        FormView scene = FormView.open("hrcs_warnscene", Collections.singletonMap("pkId", 5301L));
        FormView receivers = FormView.open("hrcs_warnscenereceiver", null, scene);
        receivers.click("entryentity_rc", "1");
        assertEquals(1, ReceiverPageUtil.getMessageReceiverByType(receivers, "prerelation").size());
        // a person's mark while the person tab was never opened changes nothing
        receivers.click("cbwarnuser11", null);
        assertEquals("已选(1)", String.valueOf(receivers.getControl("labelap1").getProperties().get("text")));
        // A mark's key joins cbwarn, the receiver type and the receiver id, so
        // cbwarnprerelation9002 is the label of the party picked above. Closing it empties the
        // picks, clears the grid selection and sets the count to 0.
        receivers.click("cbwarnprerelation9002", null);
        assertTrue(ReceiverPageUtil.getMessageReceiverByType(receivers, "prerelation").isEmpty());
        assertEquals(0, ((EntryGrid) receivers.getControl("entryentity_rc")).getSelectRows().length);
        assertEquals("已选(0)", String.valueOf(receivers.getControl("labelap1").getProperties().get("text")));
    }
}
