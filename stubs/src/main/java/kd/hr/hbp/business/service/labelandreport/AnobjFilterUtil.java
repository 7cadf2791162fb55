// Stand-in for the HR base platform (kd.hr.hbp): the parameters an analysis object's data filter
// (the HR rule-condition control) offers: one per query field, named by its filter parameter.
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class AnobjFilterUtil {

    private AnobjFilterUtil() {
    }

    public static List<Map<String, String>> getParamList(List<? extends QueryFieldCommonBo> queryFields) {
        List<Map<String, String>> params = new ArrayList<>();
        for (QueryFieldCommonBo field : queryFields) {
            if (field.getFieldPath() == null) {
                continue;
            }
            Map<String, String> param = new LinkedHashMap<>();
            param.put("param", field.getHRFilterParam());
            param.put("name", field.getFieldName() == null ? field.getFieldAlias() : field.getFieldName().getLocaleValue());
            param.put("entityName", field.getEntityName());
            param.put("valueType", field.getValueType());
            param.put("controlType", field.getControlType());
            if (field.getBaseDataNum() != null) {
                param.put("baseDataNumber", field.getBaseDataNum());
            }
            params.add(param);
        }
        return params;
    }
}
