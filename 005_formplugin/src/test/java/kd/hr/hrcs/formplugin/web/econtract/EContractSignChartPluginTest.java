/*
 * Tests the e-contract signing chart screen against a local billing service and the screen data.
 * Before each test it clears the cached site detail, starts the billing service with one service
 * and points the charge helper at its address; after each test it stops the service and removes
 * the address. The tests cover four cases: an unpaid answer, the monthly sign-record line, the
 * site usage of a paid service, and the permission check on the warning settings button.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.HostLog;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hrcs.bussiness.service.econtract.EcontractChargeServiceHelper;
import kd.hr.hrcs.formplugin.web.ScreensTestBase;
import standin.billing.BillingServer;

/**
 * The e-contract signing charts: sign records per template sign type, status and month; the
 * signing sites from the billing service, which answers unpaid unless the test sets it paid.
 */
class EContractSignChartPluginTest extends ScreensTestBase {

    private BillingServer billing;

    @BeforeEach
    void startBilling() {
        // The site detail is kept in the app cache, so without this removal one test's answer
        // would carry into the next and the request count below would be wrong.
        HRAppCache.get("hrcs").remove("hrcs_sitedetail");
        billing = BillingServer.start(0).addService("S1", "K1", "acct");
        // The charge helper reads the billing address from this system property, so it must be set
        // before the screen opens.
        System.setProperty(EcontractChargeServiceHelper.CHARGE_DOMAIN_KEY, billing.url());
    }

    @AfterEach
    void stopBilling() {
        billing.stop();
        // Clearing the property keeps later tests from reaching a stopped service.
        System.clearProperty(EcontractChargeServiceHelper.CHARGE_DOMAIN_KEY);
    }

    @Test
    void anUnpaidServiceGivesNoSitesAndTheSignRecordsAreCharted() {
        FormView view = FormView.open("hrcs_signchart", Collections.emptyMap());
        // An unpaid service is logged as an error line and the site pie falls back to zero used
        // and zero remaining.
        assertTrue(HostLog.drain().stream().anyMatch(l -> l.startsWith("[error] 访问许可服务失败")));
        assertTrue(state(view, "siteusagepiechart").contains("{used=0, remain=0}"));
        String pie = state(view, "signrecordpiechart");
        // The sign-record pie draws one series per template sign type: type 1 has one signed and
        // one signing record, type 2 has two signed.
        assertTrue(pie.contains("series 1={signed=1, signing=1}") && pie.contains("series 2={signed=2}"), pie);
        String year = String.valueOf(java.time.LocalDate.now().getYear());
        // The year combo starts on the current year.
        assertEquals(year, view.getModel().getValue("sign_combofield_year"));
    }

    @Test
    void aStatusAndYearChoiceRedrawsTheMonthlySignRecords() {
        FormView view = FormView.open("hrcs_signchart", Collections.emptyMap());
        view.getModel().setValue("sign_combofield_status", "signed");
        view.getModel().setValue("sign_combofield_year", "2025");
        String line = state(view, "signrecordplchart");
        // With status signed and year 2025, only type 2 has a record, one in November (index 10 of
        // the twelve months), and type 1 has none, so its series is left out.
        assertTrue(line.contains("series 2=[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0]") && !line.contains("series 1="), line);
    }

    @Test
    void aPaidServiceGivesTheSitesUsedPerMonthOfTheChosenYear() {
        // The service has 100 sites and three reductions: 4 + 2 + 3 = 9 used, so 100 - 9 = 91
        // remain.
        billing.setPaid("S1", true).setSites("S1", 100, Arrays.asList(
                reduction("2025-12-01", 4), reduction("2026-02-03", 2), reduction("2026-02-20", 3)));
        FormView view = FormView.open("hrcs_signchart", Collections.emptyMap());
        assertTrue(state(view, "siteusagepiechart").contains("{used=9, remain=91}"));
        // The year items come from the years of the reduction dates, 2025 and 2026.
        assertTrue(state(view, "license_combofield").contains("items=[2025=2025, 2026=2026]"));
        view.getModel().setValue("license_combofield", "2025");
        // For 2025 only the December reduction of 4 falls in the year, so it lands at index 11.
        assertTrue(state(view, "siteusageplchart").contains("series site=[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4]"));
        assertEquals(1, billing.requests().size(), "the year change reads the sites kept from the first answer");
    }

    @Test
    void onlyAUserWithTheModifyPermissionGetsTheWarningSettings() {
        FormView view = FormView.open("hrcs_signchart", Collections.emptyMap());
        view.click("warnconfig", null);
        // Without the modify permission the click opens no form and the current view stays the
        // chart.
        assertEquals("hrcs_signchart", FormView.current().getFormId(), "without the permission nothing opens");
        // Grants user 1 a role whose permission item covers the chart entity in the hrcs app, so
        // the same click now passes the check.
        Host.load("{\"bos_devportal_bizapp\": [{\"id\": 801, \"number\": \"hrcs\"}], \"perm_userrole\": [{\"user\": 1, \"role\": 9501}],"
            + " \"perm_roleperm\": [{\"roleid\": 9501, \"roleperm\": [{\"bizapp\": 801, \"entity\": \"hrcs_signchart\", \"permitem\": \"2RG79HZUS86E\"}]}]}");
        view.click("warnconfig", null);
        assertEquals("hrcs_warnconfig", FormView.current().getFormId());
    }

    /**
     * Builds one site reduction in the shape the billing service's setSites takes: the day of the
     * reduction and how many sites it used.
     */
    private static Map<String, Object> reduction(String date, int count) {
        Map<String, Object> r = new HashMap<>();
        r.put("reduceDate", date);
        r.put("reduceCount", count);
        return r;
    }
}
