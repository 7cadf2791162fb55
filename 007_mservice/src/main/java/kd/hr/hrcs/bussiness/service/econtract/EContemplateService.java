package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.econtract.EContractConstant;

/**
 * Contract templates (hlcm_contracttemplate): the seal type a company signs a contract of the
 * template with (sealtypeid) and whether it signs with the company seal (corporateseal).
 */
public class EContemplateService {

    private EContemplateService() {
    }

    /**
     * The template, or null when there is none with this id.
     */
    public static DynamicObject queryEContplInfo(Long templateId) {
        // A null id gives null without a query.
        if (templateId == null) {
            return null;
        }
        return new HRBaseServiceHelper(EContractConstant.HLCM_CONTRACTTEMPLATE).loadSingle(templateId);
    }
}
