package kd.hr.hrcs.bussiness.service.esign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * E-sign settings of the signing companies: the law entity (hbss_lawentity) a financial org signs
 * under, and which contracts the cloud sign service keeps.
 */
public class ESignConfigService {

    /**
     * Built once and shared by every instance.
     */
    private static final HRBaseServiceHelper LAW_ENTITY_HELPER = new HRBaseServiceHelper("hbss_lawentity");

    /**
     * Whether the contract is one of the cloud sign service: contracts signed through a provider
     * have a sign flow (hrcs_signflow) of their number here, cloud sign contracts are kept by the
     * cloud service.
     */
    public boolean isKDCloudContractNo(String contractNo) {
        // Any sign flow with the number marks a provider contract, so a number unknown everywhere
        // also counts as a cloud sign contract.
        return !new HRBaseServiceHelper("hrcs_signflow").isExists(new QFilter[]{new QFilter("number", "=", contractNo)});
    }

    /**
     * The enabled law entity of the financial org, or null when the org has none.
     */
    public Long getLawEntityId(Long fiorg) {
        if (fiorg == null) {
            return null;
        }
        // Disabled law entities are ignored.
        DynamicObject lawEntity = LAW_ENTITY_HELPER.queryOne("id", new QFilter[]{new QFilter("org", "=", fiorg),
            new QFilter("enable", "=", "1")});
        return lawEntity == null ? null : lawEntity.getLong("id");
    }
}
