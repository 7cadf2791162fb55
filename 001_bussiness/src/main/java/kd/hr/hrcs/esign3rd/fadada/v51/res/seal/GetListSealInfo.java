/*
 * One seal as the provider describes it. It is shared by the list response, which holds one per
 * seal, and the detail response, which holds one alone.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.seal;

import java.util.List;

/**
 * A seal of a corporate: id, name, category, status, picture link and its authorisations.
 */
public class GetListSealInfo {

    private Long sealId;
    private String sealName;
    private String categoryType;
    /**
     * Free text from the provider; the seals synchronised in FddESignTest use enable, disable and
     * cancelled.
     */
    private String sealStatus;
    private String picFileUrl;
    /**
     * Holds one entry per business the seal is granted to; seal 9002 in FddESignTest has grants
     * for biz1 and for other.
     */
    private List<FreeSignInfo> freeSignInfos;

    public Long getSealId() {
        return sealId;
    }

    public void setSealId(Long sealId) {
        this.sealId = sealId;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public String getSealStatus() {
        return sealStatus;
    }

    public void setSealStatus(String sealStatus) {
        this.sealStatus = sealStatus;
    }

    public String getPicFileUrl() {
        return picFileUrl;
    }

    public void setPicFileUrl(String picFileUrl) {
        this.picFileUrl = picFileUrl;
    }

    public List<FreeSignInfo> getFreeSignInfos() {
        return freeSignInfos;
    }

    public void setFreeSignInfos(List<FreeSignInfo> freeSignInfos) {
        this.freeSignInfos = freeSignInfos;
    }

}
