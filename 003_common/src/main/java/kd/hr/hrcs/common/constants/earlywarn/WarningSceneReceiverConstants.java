/*
 * Holds the receiver-type values, the keys of the four receiver panels and a cache key for the tab
 * page.
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * desc: kd.hr.hrcs.common.constants.earlywarn.WarningSceneReceiverConstants
 * 接收人常量类
 */
public interface WarningSceneReceiverConstants {

    /**
     * Four receiver types, stored as lowercase strings; compare them with equals.
     */
    String RECEIVERTYPE_PRERELATION = "prerelation";
    String RECEIVERTYPE_ROLE = "role";
    String RECEIVERTYPE_ORG = "org";
    String RECEIVERTYPE_USER = "user";

    /**
     * tab标识
     */
    String PREREL_PANEL = "prerelationap";
    String ROLE_PANEL = "roleflexpanelap";
    String ORG_PANEL = "orgflexpanelap";
    String USER_PANEL = "userflexpanelap";

    /* ----------------- 缓存 key --------------- */
    String CACHE_KEY_TAB_PAGE_ID = "tabPageId";

}
