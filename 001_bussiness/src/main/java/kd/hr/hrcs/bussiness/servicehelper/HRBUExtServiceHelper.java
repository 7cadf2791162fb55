package kd.hr.hrcs.bussiness.servicehelper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The HR business functions (hbss_hrbucafunc) of this deployment's version: those whose numbers
 * the version row (id 618) lists, comma separated (as HrbuCaControlHelper.getAllHRBuCaFuncMap).
 */
public class HRBUExtServiceHelper {

    /**
     * The version row is found by this fixed id. Its number field holds a comma-separated list of
     * function numbers, not a single number.
     */
    private static final long VERSION_ROW_ID = 618L;

    private HRBUExtServiceHelper() {
    }

    /** The ids of the version's business functions, in number order; with onlyEnabled, the enabled ones. */
    public static Set<Long> getVersionView(boolean onlyEnabled) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_hrbucafunc");
        Set<Long> funcs = new LinkedHashSet<>(16);
        // When there is no version row, or the row has no numbers, the result is an empty set and
        // no function query runs.
        DynamicObject versionRow = helper.queryOriginalOne("number", VERSION_ROW_ID);
        if (versionRow == null || versionRow.getString("number") == null) {
            return funcs;
        }
        QFilter filter = new QFilter("number", "in", versionRow.getString("number").split(","));
        if (onlyEnabled) {
            filter = filter.and(new QFilter("enable", "=", "1"));
        }
        // Rows come back ordered by number, and the LinkedHashSet keeps that order for callers.
        for (DynamicObject func : helper.query("id", new QFilter[]{filter}, "number")) {
            funcs.add(func.getLong("id"));
        }
        return funcs;
    }
}
