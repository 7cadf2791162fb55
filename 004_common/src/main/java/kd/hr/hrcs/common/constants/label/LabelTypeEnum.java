package kd.hr.hrcs.common.constants.label;

/**
 * The kinds of label (the label's "type"): a model label has values chosen from its value list, a
 * fact label carries a business value. The codes are those of LabelConstants.TYPE_MOD and TYPE_FACT.
 */
public enum LabelTypeEnum {

    /**
     * Codes are taken from LabelConstants, so changing those constants changes the stored label
     * type.
     */
    MODEL(LabelConstants.TYPE_MOD),

    FACT(LabelConstants.TYPE_FACT);

    private final String type;

    LabelTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
