// Stand-in for the HR base platform (kd.hr.hbp): the request an app hands to the e-contract and
// e-sign services (whose org signs, under which law entity and template, and the signer).
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** financial org of the signing company */
    private Long fiorg;

    /** the law entity (legal person) the contract is signed under */
    private Long lawEntityId;

    private Long templateId;

    private Long templateTypeId;

    /** signer */
    private String name;

    private String identity;

    private String mobile;

    /** digest of the signer's name, filled in before a cloud-sign request */
    private String nameMd5Val;

    /** whether the company signs (true) rather than a person */
    private boolean corpSign;

    public SignReqParam() {
    }

    public SignReqParam(Long fiorg, String name, String mobile, boolean corpSign) {
        this.fiorg = fiorg;
        this.name = name;
        this.mobile = mobile;
        this.corpSign = corpSign;
    }

    public Long getFiorg() {
        return fiorg;
    }

    public void setFiorg(Long fiorg) {
        this.fiorg = fiorg;
    }

    public Long getLawEntityId() {
        return lawEntityId;
    }

    public void setLawEntityId(Long lawEntityId) {
        this.lawEntityId = lawEntityId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getTemplateTypeId() {
        return templateTypeId;
    }

    public void setTemplateTypeId(Long templateTypeId) {
        this.templateTypeId = templateTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNameMd5Val() {
        return nameMd5Val;
    }

    public void setNameMd5Val(String nameMd5Val) {
        this.nameMd5Val = nameMd5Val;
    }

    public boolean isCorpSign() {
        return corpSign;
    }

    public void setCorpSign(boolean corpSign) {
        this.corpSign = corpSign;
    }
}
