// Stand-in for the host platform's permission screens (kd.bos): one searchable entity of the
// admin group's function tree ("appId|entityNum", entity name, its permission items).
package kd.bos.permission.formplugin.bean;

import java.util.ArrayList;
import java.util.List;

public class AdminGroupSysSearchBean {

    private String id;
    private String entityName;
    private List<String> permItems = new ArrayList<>();

    public AdminGroupSysSearchBean() {
    }

    public AdminGroupSysSearchBean(String id, String entityName, List<String> permItems) {
        this.id = id;
        this.entityName = entityName;
        this.permItems = permItems;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public List<String> getPermItems() { return permItems; }
    public void setPermItems(List<String> permItems) { this.permItems = permItems; }
}
