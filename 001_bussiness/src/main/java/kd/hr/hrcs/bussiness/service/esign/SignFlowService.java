package kd.hr.hrcs.bussiness.service.esign;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Sign flows (hrcs_signflow): one per signing, by its unique number (the contract number), with
 * its status, its signers (entryentityperson, entryentityorg) and the provider's data about it as
 * key/value rows (entryentity: key, value), e.g. the provider's signTaskId.
 */
public class SignFlowService {

    private static final String ENTITY = "hrcs_signflow";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    /**
     * The sign flow of the contract number, or null.
     */
    public DynamicObject queryOneByNo(String contractNo) {
        return helper.loadDynamicObject(new QFilter[] {new QFilter("number", "=", contractNo)});
    }

    /**
     * The provider's data about the flow (key -> value); empty for a missing flow.
     */
    public Map<String, String> getExtMap(DynamicObject signFlow) {
        return extMap(signFlow);
    }

    public void save(DynamicObject signFlow) {
        helper.updateOne(signFlow);
    }

    /**
     * Marks the signers (entryentityperson) of the contract's flow signed, or back to unsigned;
     * nothing for a contract without a flow.
     */
    public void updatePerosnSignStatus(String contractNo, boolean signed) {
        DynamicObject flow = queryOneByNo(contractNo);
        if (flow == null) {
            return;
        }
        for (DynamicObject person : flow.getDynamicObjectCollection("entryentityperson")) {
            // Every person signer row is set. The organization signers in entryentityorg are left
            // as they are.
            person.set("personsignstatus", signed ? "signed" : "unsigned");
        }
        save(flow);
    }

    /**
     * Marks the contract's flow signed, or back to signing; nothing for a contract without a flow.
     */
    public void updateContractSignStatus(String contractNo, boolean signed) {
        DynamicObject flow = queryOneByNo(contractNo);
        if (flow == null) {
            return;
        }
        // false sets the flow back to "signing", not to "unsigned" as person rows get.
        flow.set("signstatus", signed ? "signed" : "signing");
        save(flow);
    }

    static Map<String, String> extMap(DynamicObject dyn) {
        // LinkedHashMap keeps the row order. A key repeated in the rows keeps its last value.
        Map<String, String> result = new LinkedHashMap<>(8);
        if (dyn == null) {
            return result;
        }
        for (DynamicObject row : dyn.getDynamicObjectCollection("entryentity")) {
            result.put(row.getString("key"), row.getString("value"));
        }
        return result;
    }
}
