/*
 * Request body for SealClient.getSealFreeSignUrl, with the access token inherited from BaseReq.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.seal;

import java.util.List;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * Asks for the link where a user authorises seals for signing without verification.
 */
public class GetSealFreeSignUrlReq extends BaseReq {

    private String openCorpId;
    /**
     * Several seals can be authorised through one link. The setter keeps the caller's list by
     * reference, so later changes to that list show through.
     */
    private List<Long> sealIds;
    /**
     * The business the grant is for; each FreeSignInfo returned with a seal carries such a
     * businessId. FddESignTest shows a request under an unknown business failing.
     */
    private String businessId;
    private String clientUserId;
    private String redirectUrl;

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public List<Long> getSealIds() {
        return sealIds;
    }

    public void setSealIds(List<Long> sealIds) {
        this.sealIds = sealIds;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getClientUserId() {
        return clientUserId;
    }

    public void setClientUserId(String clientUserId) {
        this.clientUserId = clientUserId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

}
