// Stand-in for the host platform's internationalisation service (kd.bos): an enabled language.
package kd.bos.inte.api;

import java.io.Serializable;

public class EnabledLang implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    public final String number;
    private final String name;

    public EnabledLang(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /** The locale, e.g. "zh_CN". */
    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
