/*
 * Holds a seal's identity at the platform as a plain serialisable pair. The no-argument
 * constructor leaves both fields null for the setters to fill, while the two-argument one sets
 * them at once.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

import java.io.Serializable;

/**
 * A seal at the provider: the corporate's id there and the seal's id.
 */
public class SealInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String openCorpId;
    private Long sealId;

    public SealInfo() {
    }

    public SealInfo(String openCorpId, Long sealId) {
        this.openCorpId = openCorpId;
        this.sealId = sealId;
    }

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
