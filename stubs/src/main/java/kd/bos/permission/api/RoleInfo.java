// Stand-in for the host platform's permission service (kd.bos): a platform role to create.
package kd.bos.permission.api;

import java.io.Serializable;

import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * Holds a role's fields through plain getters and setters that check nothing. Every field, the
 * Boolean enable flag included, stays null until it is set.
 */
public class RoleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String num;
    private OrmLocaleValue localeName;
    private OrmLocaleValue remarkLocale;
    private Boolean enable;
    private String groupId;
    private String type;
    private String useScope;
    private String createAdminGrp;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getNum() { return num; }

    public void setNum(String num) { this.num = num; }

    public OrmLocaleValue getLocaleName() { return localeName; }

    public void setLocaleName(OrmLocaleValue localeName) { this.localeName = localeName; }

    public OrmLocaleValue getRemarkLocale() { return remarkLocale; }

    public void setRemarkLocale(OrmLocaleValue remarkLocale) { this.remarkLocale = remarkLocale; }

    public Boolean getEnable() { return enable; }

    public void setEnable(Boolean enable) { this.enable = enable; }

    public String getGroupId() { return groupId; }

    public void setGroupId(String groupId) { this.groupId = groupId; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getUseScope() { return useScope; }

    public void setUseScope(String useScope) { this.useScope = useScope; }

    public String getCreateAdminGrp() { return createAdminGrp; }

    public void setCreateAdminGrp(String createAdminGrp) { this.createAdminGrp = createAdminGrp; }
}
