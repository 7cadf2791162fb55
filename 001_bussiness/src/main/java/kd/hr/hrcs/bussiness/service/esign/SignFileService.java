package kd.hr.hrcs.bussiness.service.esign;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Files sent for signing (hrcs_signfile): one per signing, by the contract number, with the
 * business app that sent it (cloud, appnum) and the provider's data about the files as key/value
 * rows (entryentity: key, value), e.g. fileId1, fileId2.
 */
public class SignFileService {

    private static final String ENTITY = "hrcs_signfile";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    /**
     * The sign file of the contract number, or null.
     */
    public DynamicObject queryOneByNo(String contractNo) {
        // number holds the contract number.
        return helper.loadDynamicObject(new QFilter[] {new QFilter("number", "=", contractNo)});
    }

    /**
     * The provider's data about the files (key -> value); empty for a missing record.
     */
    public Map<String, String> getExtMap(DynamicObject signFile) {
        // Shares SignFlowService's reading of entryentity, so both entities must keep the same
        // key/value row layout.
        return SignFlowService.extMap(signFile);
    }
}
