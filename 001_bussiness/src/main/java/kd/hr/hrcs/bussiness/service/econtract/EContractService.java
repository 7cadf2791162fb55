package kd.hr.hrcs.bussiness.service.econtract;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * E-contract sign records (the sign flows, hrcs_signflow).
 */
public class EContractService {

    /**
     * Sign status meaning every status.
     */
    public static final String ALL_SIGN_STATUS = "-1";

    private final HRBaseServiceHelper signFlowHelper = new HRBaseServiceHelper("hrcs_signflow");

    /**
     * The sign records (template sign type, sign status, creation time) created in the year (all
     * years when null) with the sign status (every status for "-1" or null).
     */
    public DynamicObject[] querySignRecodeInfo(String year, String signStatus) {
        List<QFilter> filters = new ArrayList<>(3);
        if (year != null && !year.isEmpty()) {
            // year must be a whole number, else parseInt throws NumberFormatException. The range
            // is half-open in the server's default time zone: year y covers [y-01-01 00:00,
            // (y+1)-01-01 00:00).
            int y = Integer.parseInt(year);
            ZoneId zone = ZoneId.systemDefault();
            filters.add(new QFilter("createtime", ">=", Date.from(LocalDate.of(y, 1, 1).atStartOfDay(zone).toInstant())));
            filters.add(new QFilter("createtime", "<", Date.from(LocalDate.of(y + 1, 1, 1).atStartOfDay(zone).toInstant())));
        }
        // Null or "-1" adds no status filter. With neither a year nor a status, every record is
        // returned.
        if (signStatus != null && !ALL_SIGN_STATUS.equals(signStatus)) {
            filters.add(new QFilter("signstatus", "=", signStatus));
        }
        // Oldest records first.
        return signFlowHelper.query("econtemplateid.signtype,signstatus,createtime", filters.toArray(new QFilter[0]),
                "createtime asc");
    }
}
