// Stand-in for the host platform (kd.bos): a tip shown beside a field.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel { Info, Warning, Error }

    public enum FieldTipsTypes { others, notNull, formatValidate }

    private String fieldKey;
    private String tip;
    private boolean success;
    private FieldTipsLevel level = FieldTipsLevel.Error;
    private FieldTipsTypes type = FieldTipsTypes.others;

    public FieldTip() {
    }

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public FieldTipsTypes getType() {
        return type;
    }

    public void setType(FieldTipsTypes type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return fieldKey + ": " + tip + (success ? " (ok)" : "");
    }
}
