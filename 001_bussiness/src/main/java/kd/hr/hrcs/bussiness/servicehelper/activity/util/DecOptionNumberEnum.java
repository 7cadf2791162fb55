package kd.hr.hrcs.bussiness.servicehelper.activity.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Decision options of a workflow participant, by the number the workflow knows them by.
 */
public enum DecOptionNumberEnum {

    /**
     * The number is what the workflow matches on. The text is the default shown when no
     * translation exists for resId.
     */
    CONSENT("consent", "同意", "DecOptionNumberEnum_0"),
    REJECT("reject", "驳回", "DecOptionNumberEnum_1"),
    TERMINAL("terminal", "终止", "DecOptionNumberEnum_2");

    private final String number;
    private final String name;
    private final String resId;

    DecOptionNumberEnum(String number, String name, String resId) {
        this.number = number;
        this.name = name;
        this.resId = resId;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The decision's display name, as written into a workflow comment.
     */
    public String getName() {
        // The name is loaded on each call, so it follows the current user's language.
        return ResManager.loadKDString(name, resId, "hrmp-hrcs-business", new Object[0]);
    }
}
