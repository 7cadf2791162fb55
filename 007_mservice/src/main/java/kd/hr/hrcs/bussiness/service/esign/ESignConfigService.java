package kd.hr.hrcs.bussiness.service.esign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * E-sign settings of the signing companies: the law entity (hbss_lawentity) a financial org signs
 * under.
 */
public class ESignConfigService {

    private static final HRBaseServiceHelper LAW_ENTITY_HELPER = new HRBaseServiceHelper("hbss_lawentity");

    /**
     * The enabled law entity of the financial org, or null when the org has none.
     */
    public Long getLawEntityId(Long fiorg) {
        if (fiorg == null) {
            return null;
        }
        DynamicObject lawEntity = LAW_ENTITY_HELPER.queryOne("id", new QFilter[]{new QFilter("org", "=", fiorg),
            new QFilter("enable", "=", "1")});
        return lawEntity == null ? null : lawEntity.getLong("id");
    }
}
