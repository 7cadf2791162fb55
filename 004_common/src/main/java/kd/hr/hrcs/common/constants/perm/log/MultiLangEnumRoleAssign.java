/*
 * Keeps the three arguments of a ResManager.loadKDString call and resolves the text only when
 * loadKDString is called.
 */
package kd.hr.hrcs.common.constants.perm.log;

import kd.bos.dataentity.resource.ResManager;

/**
 * 角色分配日志字段的多语言描述
 */
public class MultiLangEnumRoleAssign {

    private final String description;

    private final String resourceId;

    private final String systemType;

    /**
     * Takes its arguments in the same order that loadKDString passes them on.
     */
    public MultiLangEnumRoleAssign(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
