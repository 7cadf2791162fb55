package kd.hr.hrcs.bussiness.service.formula;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Function groups (hrcs_functiontype). A group is either common to the whole HR cloud
 * (ishrcom = "1") or scoped to some apps (appscope).
 */
public class FuctionTypeHelper {

    private static final Log LOGGER = LogFactory.getLog(FuctionTypeHelper.class);

    private static final String FUNCTION_TYPE = "hrcs_functiontype";

    private FuctionTypeHelper() {
    }

    /**
     * Groups made before groups could be scoped have neither a scope nor the common flag; they
     * were common to every app, so they are marked common.
     */
    public static void dealHistoryData() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(FUNCTION_TYPE);
        // An empty filter array loads every group.
        DynamicObject[] types = helper.loadDynamicObjectArray(new QFilter[0]);
        if (types == null) {
            return;
        }
        List<DynamicObject> history = new ArrayList<>(4);
        for (DynamicObject type : types) {
            String isHrCom = type.getString("ishrcom");
            // A group is treated as historical only when both the flag and the scope are missing.
            // A group with a scope but no flag keeps its scope and is left unflagged.
            if ((isHrCom == null || isHrCom.isEmpty()) && type.getDynamicObjectCollection("appscope").isEmpty()) {
                // Only the flag is set. The scope stays empty, and together with "1" that means
                // the group is common to every app.
                type.set("ishrcom", "1");
                history.add(type);
            }
        }
        // Marked groups now carry the flag, so running this again finds nothing and writes
        // nothing.
        if (!history.isEmpty()) {
            LOGGER.info("FuctionTypeHelper.dealHistoryData() groups marked common: {}", history.size());
            // All marked groups are written in one update.
            helper.update(history.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The ids of the groups common to the HR cloud.
     */
    public static List<Long> queryHRComFunctionTypeIds() {
        DynamicObject[] types = new HRBaseServiceHelper(FUNCTION_TYPE).query("id",
            new QFilter[] {new QFilter("ishrcom", "=", "1")});
        // Sized to the result. A null result gives an empty list, never null.
        List<Long> ids = new ArrayList<>(types == null ? 0 : types.length);
        if (types != null) {
            for (DynamicObject type : types) {
                ids.add(type.getLong("id"));
            }
        }
        return ids;
    }
}
