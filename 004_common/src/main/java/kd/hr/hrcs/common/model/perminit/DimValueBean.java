/*
 * Serializable value holder that pairs a dimension id with a string of matching dimension data
 * values. It can also carry a classification id, a full-scope flag, a structure project id and a
 * code. Each longer constructor fills one more field than the one before it. dimCode is set only
 * through its setter, and toString prints all six fields.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * 功能类数据值bean
 */
public class DimValueBean implements Serializable {
    private static final long serialVersionUID = -6389456512057364761L;
    /**
     * 功能类id 例如机构、职位、职务等
     */
    private Long dimId;
    /**功能类编码**/
    private String dimCode;
    /**
     * 分类id 例如人员身份、帐套等
     */
    private Long otClassifyId;
    /**
     * 符合条件的功能类数据
     */
    private String dimVal;
    // 是否全量
    private boolean isAll;
    /**
     * 机构管理项目id
     */
    private Long structProjectId;

    public DimValueBean() {
    }

    /**
     * Leaves otClassifyId and structProjectId null and isAll false; dimCode stays null in every
     * constructor.
     */
    public DimValueBean(Long dimId, String dimVal) {
        this.dimId = dimId;
        this.dimVal = dimVal;
    }

    public DimValueBean(Long dimId, Long otClassifyId, String dimVal) {
        this.dimId = dimId;
        this.otClassifyId = otClassifyId;
        this.dimVal = dimVal;
    }

    public DimValueBean(Long dimId, Long otClassifyId, String dimVal, boolean isAll) {
        this.dimId = dimId;
        this.otClassifyId = otClassifyId;
        this.dimVal = dimVal;
        this.isAll = isAll;
    }

    /**
     * The only constructor that sets structProjectId; dimCode still has to be set separately.
     */
    public DimValueBean(Long dimId, Long otClassifyId, String dimVal, boolean isAll, Long structProjectId) {
        this.dimId = dimId;
        this.otClassifyId = otClassifyId;
        this.dimVal = dimVal;
        this.isAll = isAll;
        this.structProjectId = structProjectId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public Long getOtClassifyId() {
        return otClassifyId;
    }

    public void setOtClassifyId(Long otClassifyId) {
        this.otClassifyId = otClassifyId;
    }

    /**
     * Under JavaBeans naming this getter and setAll expose the boolean as a property called "all",
     * not "isAll", which matters to any reflection-based serializer.
     */
    public boolean isAll() {
        return isAll;
    }

    public void setAll(boolean all) {
        isAll = all;
    }

    public String getDimCode() {
        return dimCode;
    }

    public void setDimCode(String dimCode) {
        this.dimCode = dimCode;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    @Override
    public String toString() {
        // Quotes only the two String fields, so a null dimCode prints as 'null' inside quotes.
        return "DimValueBean{" +
                "dimId=" + dimId +
                ", dimCode='" + dimCode + '\'' +
                ", otClassifyId=" + otClassifyId +
                ", dimVal='" + dimVal + '\'' +
                ", isAll=" + isAll +
                ", structProjectId=" + structProjectId +
                '}';
    }
}
