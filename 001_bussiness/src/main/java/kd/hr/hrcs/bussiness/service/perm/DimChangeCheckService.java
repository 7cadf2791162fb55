package kd.hr.hrcs.bussiness.service.perm;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Whether a role's (or a member's) data permission on the page differs from what was loaded: the
 * page cache keeps both, the data permission per business function ("dataPermMap") and the one
 * loaded at opening ("originalDataPermMap").
 */
public class DimChangeCheckService {

    /** nothing changed */
    public static final int NO_CHANGE = 0;

    /** the data permission changed */
    public static final int CHANGED = 1;

    private static final String KEY_DATA_PERM = "dataPermMap";

    private static final String KEY_ORIGINAL_DATA_PERM = "originalDataPermMap";

    private DimChangeCheckService() {
    }

    public static int checkDimDiff(IFormView view) {
        PermPageCacheUtil cache = new PermPageCacheUtil(view.getPageCache());
        // Both values are JSON strings kept in the page cache under these keys.
        String current = cache.get(KEY_DATA_PERM);
        String original = cache.get(KEY_ORIGINAL_DATA_PERM);
        // Neither value is cached, meaning nothing was loaded or edited, so this counts as
        // unchanged.
        if (HRStringUtils.isEmpty(current) && HRStringUtils.isEmpty(original)) {
            return NO_CHANGE;
        }
        // Only one value present counts as a change without parsing. When both are present, a
        // value that is not valid JSON makes the comparison below throw.
        if (HRStringUtils.isEmpty(current) || HRStringUtils.isEmpty(original)) {
            return CHANGED;
        }
        // compared as JSON values, so the order of keys does not count
        return JSON.parse(current).equals(JSON.parse(original)) ? NO_CHANGE : CHANGED;
    }
}
