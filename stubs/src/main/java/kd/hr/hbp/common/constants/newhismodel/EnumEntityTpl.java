// Stand-in for the HR base platform (kd.hr.hbp): the templates an entity may inherit; an entity that
// is not a history model has the common template ("0").
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {
    COMMON_TPL("0"),
    /** history without a time line */
    NONLINETIMESEQ_TPL("1"),
    /** history on a time line (effective dates) */
    LINETIMESEQ_TPL("2");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
