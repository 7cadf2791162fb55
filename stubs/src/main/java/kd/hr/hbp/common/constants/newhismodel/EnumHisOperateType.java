// Stand-in for the HR base platform (kd.hr.hbp): how a history-model change is made.
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisOperateType {
    /** a new version without a time line: the given rows become the current version */
    NO_TIME_SAVE_VERSION("no_time_save_version");

    private final String type;

    EnumHisOperateType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
