// Stand-in for the host platform (kd.bos): one item of a combo field (value and caption).
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String imageKey;
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getImageKey() { return imageKey; }

    public void setImageKey(String imageKey) { this.imageKey = imageKey; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public LocaleString getName() { return name; }

    public void setName(LocaleString name) { this.name = name; }
}
