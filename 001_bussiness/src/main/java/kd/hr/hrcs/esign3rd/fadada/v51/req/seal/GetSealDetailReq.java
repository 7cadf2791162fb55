/*
 * Request body for SealClient.getSealDetail: the corporate's open id and one seal id, with the
 * access token inherited from BaseReq.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.seal;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * Asks for one seal of a corporate.
 */
public class GetSealDetailReq extends BaseReq {

    private String openCorpId;
    /**
     * Boxed, so it stays null until set.
     */
    private Long sealId;

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public Long getSealId() {
        return sealId;
    }

    public void setSealId(Long sealId) {
        this.sealId = sealId;
    }

}
