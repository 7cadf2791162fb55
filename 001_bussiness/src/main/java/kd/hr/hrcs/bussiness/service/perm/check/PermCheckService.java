package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.common.model.DimValue;

/**
 * Shared steps of the data-permission check.
 */
public class PermCheckService {

    /** customParam key: {propKey: [structure project ids]} the caller restricts the check to. */
    public static final String STRUCT_PROJECT_KEY = "hr_dataperm_structproject";

    /** Number of the dynamic condition "field is not empty". */
    public static final String DYNA_COND_NOT_NULL = "notnull";

    private PermCheckService() {
    }

    /** Whether one of the values is the dynamic condition "not empty". */
    public static boolean containDynaCondNotNull(List<DimValue> dimValues) {
        if (dimValues == null) {
            return false;
        }
        List<Long> condIds = Lists.newArrayList();
        for (DimValue value : dimValues) {
            if (HRStringUtils.equals(DynaCondConverter.VAL_TYPE_DYNA, value.getValType()) && value.getDynaCondId() != null) {
                condIds.add(value.getDynaCondId());
            }
        }
        if (condIds.isEmpty()) {
            return false;
        }
        DynamicObjectCollection conds = new HRBaseServiceHelper("hrcs_dynacond")
            .queryOriginalCollection("id,number", new QFilter[] {new QFilter("id", "in", condIds)});
        for (DynamicObject cond : conds) {
            if (HRStringUtils.equals(DYNA_COND_NOT_NULL, cond.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The structure projects the caller names for the field in customParam (STRUCT_PROJECT_KEY);
     * an empty list when none are named.
     */
    public static List<Long> getStructProjectIdsFromCustomParam(Map<String, Object> customParam, String propKey) {
        List<Long> result = Lists.newArrayList();
        if (customParam == null) {
            return result;
        }
        Object projects = customParam.get(STRUCT_PROJECT_KEY);
        if (projects instanceof Map) {
            projects = ((Map<?, ?>) projects).get(propKey);
        }
        if (projects instanceof Collection) {
            for (Object id : (Collection<?>) projects) {
                if (id != null) {
                    result.add(Long.valueOf(id.toString()));
                }
            }
        }
        return result;
    }
}
