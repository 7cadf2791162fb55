package kd.hr.hrcs.common.constants.perm.log;

/**
 * One language's value of a multi-language field in a permission log: the locale id (e.g.
 * "zh_CN"), the language's name, the text, and whether it changed.
 */
public class MulValue {

    private String localeId;

    private String name;

    private String value;

    /**
     * Defaults to false, and the three-argument constructor leaves it so; call setModify(true) to
     * mark a changed language.
     */
    private boolean modify;

    public MulValue() {
    }

    public MulValue(String localeId, String name, String value) {
        this.localeId = localeId;
        this.name = name;
        this.value = value;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getModify() {
        return modify;
    }

    public void setModify(boolean modify) {
        this.modify = modify;
    }
}
