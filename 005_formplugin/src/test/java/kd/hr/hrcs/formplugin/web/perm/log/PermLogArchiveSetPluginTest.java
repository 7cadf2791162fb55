/*
 * Drives the permission-log archive settings form over two log types: role (preset "1m", 30 days)
 * and userperm (custom, 45 days). Each valid edit of a row's period or period type is written to
 * the stored type at once. A preset type sets its own period, while a custom period also sets the
 * retention days. A period outside 1 to 1000 days is refused with a tip and not written, and the
 * query narrows the rows to the chosen types.
 */
package kd.hr.hrcs.formplugin.web.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Permission-log archive settings: every valid period change is saved at once, a wrong one is refused.
 */
class PermLogArchiveSetPluginTest {

    @BeforeEach
    void data() {
        Host.reset();
        FormView.reset();
        HostLog.drain();
        Host.load("{\"hrcs_permlogtype\": ["
                + "{\"id\": 9101, \"number\": \"role\", \"name\": \"Role\", \"archiveperiodtype\": \"1m\", \"archiveperiod\": 30},"
                + "{\"id\": 9102, \"number\": \"userperm\", \"name\": \"User\", \"archiveperiodtype\": \"custom\", \"archiveperiod\": 45}]}");
    }

    /**
     * Loads the row afresh from the store on each call, so the asserts see what the form saved
     * rather than what its model holds.
     */
    private static DynamicObject type(long id) {
        return new HRBaseServiceHelper("hrcs_permlogtype").loadSingle(id);
    }

    @Test
    void aCustomPeriodIsSavedWithTwiceTheRetentionAndAPresetTypeDerivesItsPeriod() {
        FormView view = FormView.open("hrcs_permlogarchiveset", Collections.emptyMap());
        assertEquals(2, view.getModel().getEntryEntity("entryentity").size());
        view.select("entryentity", 1);
        // On the custom row, a period of 60 is saved with archiveretaindays 120, twice the period.
        view.getModel().setValue("archiveperiod", 60, 1);
        assertEquals(120, type(9102).getInt("archiveretaindays"));
        view.select("entryentity", 0);
        // On the preset row, switching to "3m" stores period 90 along with the type.
        view.getModel().setValue("archiveperiodtype", "3m", 0);
        assertEquals(90, type(9101).getInt("archiveperiod"));
        assertEquals("3m", type(9101).getString("archiveperiodtype"));
    }

    @Test
    void aPresetTypeWhosePeriodIsAlreadyTheRowsIsSavedToo() {
        FormView view = FormView.open("hrcs_permlogarchiveset", Collections.emptyMap());
        view.select("entryentity", 1);
        // The period is already 30 when the type becomes "1m", the same pair the role row holds in
        // the data, so the period does not change, yet the type is still saved.
        view.getModel().setValue("archiveperiod", 30, 1);
        view.getModel().setValue("archiveperiodtype", "1m", 1);
        assertEquals("1m", type(9102).getString("archiveperiodtype"));
        assertEquals(30, type(9102).getInt("archiveperiod"));
    }

    @Test
    void periodsOutsideOneToAThousandDaysAreRefusedAndNotSaved() {
        FormView view = FormView.open("hrcs_permlogarchiveset", Collections.emptyMap());
        view.select("entryentity", 1);
        // Drains the open's messages so that only the three edits' tips are counted.
        HostLog.drain();
        view.getModel().setValue("archiveperiod", 1001, 1);
        view.getModel().setValue("archiveperiod", -1, 1);
        view.getModel().setValue("archiveperiod", 0, 1);
        List<String> shown = HostLog.drain();
        assertEquals(3, shown.stream().filter(s -> s.startsWith("[tip]")).count(), shown.toString());
        assertEquals(45, type(9102).getInt("archiveperiod"));
    }

    @Test
    void theQueryNarrowsTheEntryToTheChosenTypes() {
        FormView view = FormView.open("hrcs_permlogarchiveset", Collections.emptyMap());
        view.getModel().setValue("busitypeselect", ",userperm,");
        view.click("query", null);
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("userperm", view.getModel().getEntryEntity("entryentity").get(0).getString("busitype"));
        assertTrue(HostLog.drain().stream().noneMatch(s -> s.startsWith("[error]")));
    }
}
