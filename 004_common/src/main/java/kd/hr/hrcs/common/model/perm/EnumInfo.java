/*
 * Pairs a localized display name with a string value; there are no setters, so neither can be
 * changed after construction.
 */
package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class EnumInfo implements Serializable {

    private static final long serialVersionUID = -1685677238499786871L;

    private LocaleString name;
    private String value;

    public EnumInfo() {
    }

    /**
     * Wraps the plain name in a new LocaleString; the no-argument constructor leaves both fields
     * null.
     */
    public EnumInfo(String name, String value) {
        this.name = new LocaleString(name);
        this.value = value;
    }

    public EnumInfo(LocaleString name, String value) {
        this.name = name;
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
