// Stand-in for the host platform (kd.bos): a language enabled in the installation.
package kd.bos.inte.api;

import java.io.Serializable;

public class EnabledLang implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;

    public EnabledLang() {
    }

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
