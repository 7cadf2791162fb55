/*
 * Implements both label-center methods so that they ignore their arguments and always throw a
 * KDBizException. Callers get a business error instead of matching keys or label values.
 */
package kd.hr.hrcs.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class LabelErrorService {

    public List<Object> findMatchPks(String mainEntityNumber, DynamicObject labelObject,
                                            DynamicObject labelValue, List<Object> pkIds) {
        throw new KDBizException("error for test");
    }

    public Map<Object, String> getLabelValues(String mainEntityNumber, DynamicObject labelObject,
                                              DynamicObject labelValue, List<Object> pkIds) {
        throw new KDBizException("error for test");
    }

}
