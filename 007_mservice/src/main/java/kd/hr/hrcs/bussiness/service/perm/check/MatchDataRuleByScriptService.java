package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * The user's data rule on an entity written as a filter script (the filter's expression text), for
 * callers that check rows against it themselves.
 */
public class MatchDataRuleByScriptService {

    private MatchDataRuleByScriptService() {
    }

    /** The script of the rows the user may see; null when nothing restricts the user. */
    public static String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId,
        Map<String, Object> customParam) {
        // customParam is passed on to the check unchanged.
        QFilter dataRule = PermCheckService.assembleUserPermQFilter(userId, appId, entityNum, permItemId, customParam);
        // The script is the filter's text; null means the user may see every row, and callers must
        // treat it so.
        return dataRule == null ? null : dataRule.toString();
    }
}
