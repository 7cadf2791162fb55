// Stand-in for the host platform (kd.bos): an app of the platform (from the store's bos_devportal_bizapp rows).
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private LocaleString name;
    private String cloudId;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    public LocaleString getName() { return name; }

    public void setName(LocaleString name) { this.name = name; }

    public String getCloudId() { return cloudId; }

    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
}
