/*
 * Calls label value providers by class name, the way the label engine does. Each call takes an
 * entity number, two nulls and a list of employee ids. Employees 11 to 14 map to persons 901 to
 * 904 through SQL rows written once for all tests. The providers' answers depend on those persons'
 * work-experience rows: the trade, the current-version flag, the abroad flag and the length.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;

/**
 * The label value providers, called by class name as the label engine calls them, on the
 * personnel tables' work experience.
 */
class LabelValueProvidersTest {

    private static final String MULTI = "kd.hr.hrcs.mservice.LabelMultiIndustryService";
    private static final String OVERSEAS = "kd.hr.hrcs.mservice.LabelOverseasService";

    @BeforeAll
    static void data() {
        // The id ranges are deleted first so the inserts can run again on a database that keeps
        // its rows between runs.
        Host.sql("DELETE FROM t_hrpi_employee WHERE fid BETWEEN 11 AND 14;\n"
            + "DELETE FROM t_hrpi_preworkexp WHERE fid BETWEEN 1 AND 6;\n"
            + "INSERT INTO t_hrpi_employee (fid, fpersonid) VALUES (11, 901), (12, 902), (13, 903), (14, 904);\n"
            // 11: two trades, 30 months abroad; 12: one trade, 10 months abroad; 13: the abroad row is an old version
            + "INSERT INTO t_hrpi_preworkexp (fid, fpersonid, ftradeid, fiscurrentversion, fisabroadbackground, flength) VALUES"
            + " (1, 901, 7001, '1', '1', 30), (2, 901, 7002, '1', '0', 12), (3, 902, 7001, '1', '1', 10),"
            + " (4, 902, 7001, '1', '0', 5), (5, 903, 7003, '0', '1', 48), (6, 903, 7004, '1', '0', 6);\n");
    }

    @Test
    void multiIndustryMatchesOnlyEmployeesWithTwoCurrentTrades() {
        // Only employee 11 has current rows in two different trades. Employee 12 has two rows in
        // one trade, 13 has only one current row, and 14 has no rows.
        assertEquals(List.of(11L), Host.call(MULTI, "findMatchPks", "[\"hrpi_employee\", null, null, [11, 12, 13, 14]]"));
        // An empty id list gives an empty result.
        assertEquals(List.of(), Host.call(MULTI, "findMatchPks", "[\"hrpi_employee\", null, null, []]"));
    }

    @Test
    void overseasMatchesCurrentAbroadRowsAndGivesWholeYears() {
        // Only current rows marked abroad count: 30 months for employee 11 and 10 months for 12.
        // Employee 13's abroad row is not current.
        assertEquals(List.of(11L, 12L), Host.call(OVERSEAS, "findMatchPks", "[\"hrpi_employee\", null, null, [11, 12, 13, 14]]"));
        Map<?, ?> values = (Map<?, ?>) Host.call(OVERSEAS, "getLabelValues", "[\"hrpi_employee\", null, null, [11, 12, 13, 14]]");
        assertEquals(2, values.size());
        // The value is whole years of the abroad months: 30 months gives 2 and 10 months gives 0.
        // The test checks only the leading digit.
        assertTrue(((String) values.get(11L)).startsWith("2"));
        assertTrue(((String) values.get(12L)).startsWith("0"));
    }

    @Test
    void demoCutsLongListsAndErrorServiceFails() {
        // The demo provider keeps only the first nine of the eleven ids passed, in order.
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L), Host.call("kd.hr.hrcs.mservice.LabelDemoService", "findMatchPks",
            "[\"hrpi_employee\", null, null, [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]]"));
        // Its value for an id is name followed by the id.
        assertEquals(Map.of(5L, "name5"), Host.call("kd.hr.hrcs.mservice.LabelDemoService", "getLabelValues",
            "[\"hrpi_employee\", null, null, [5]]"));
        // The error provider fails with a business exception instead of giving an empty answer.
        assertThrows(KDBizException.class, () -> Host.call("kd.hr.hrcs.mservice.LabelErrorService", "findMatchPks",
            "[\"hrpi_employee\", null, null, [1]]"));
    }
}
