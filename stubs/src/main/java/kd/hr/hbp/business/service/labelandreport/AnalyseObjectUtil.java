// Stand-in for the HR base platform (kd.hr.hbp): helpers for the fields of an analysis object.
package kd.hr.hbp.business.service.labelandreport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class AnalyseObjectUtil {

    /** A copy of the multi-language text (null stays null). */
    public static LocaleString getLocaleString(LocaleString value) {
        if (value == null) {
            return null;
        }
        LocaleString copy = new LocaleString();
        copy.putAll(value);
        return copy;
    }

    /** Base data, admin org and historical base data are all base data. */
    public static boolean isBaseDataType(String complexType) {
        return FieldComplexType.BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType);
    }

    /**
     * For an alias "<entity alias>.<field>...": the base data the last reference on the way points
     * to ("baseDataNum") and the type of its primary key ("pkType": "long" or "string").
     */
    public static Map<String, String> parseFieldAliasGetBaseDataNumAndPkType(String entityNumber, String fieldAlias, MainEntityTypeUtil util) {
        Map<String, String> result = new HashMap<>();
        String[] segments = fieldAlias.split("\\.");
        MainEntityType type = util.getMainEntityType(entityNumber);
        String baseDataNum = null;
        for (int i = 1; i < segments.length && type != null; i++) {
            IDataEntityProperty prop = type.getAllFields().get(segments[i]);
            if (prop instanceof BasedataProp) {
                baseDataNum = ((BasedataProp) prop).getBaseEntityId();
                type = util.getMainEntityType(baseDataNum);
            } else {
                break;
            }
        }
        if (baseDataNum == null && segments.length > 1) {
            IDataEntityProperty prop = util.getMainEntityType(entityNumber).getAllFields().get(segments[segments.length - 2]);
            if (prop instanceof BasedataProp) {
                baseDataNum = ((BasedataProp) prop).getBaseEntityId();
            }
        }
        result.put("baseDataNum", baseDataNum);
        String pkType = "long";
        if (baseDataNum != null) {
            MainEntityType baseType = util.getMainEntityType(baseDataNum);
            if (baseType != null && baseType.getPrimaryKey() instanceof PKFieldProp
                    && baseType.getPrimaryKey() instanceof TextProp) {
                pkType = "string";
            }
        }
        result.put("pkType", pkType);
        return result;
    }

    /** Sets each field's control type from its value type and complex type where it has none. */
    public static void setFieldControlType(List<? extends QueryFieldCommonBo> queryFields) {
        if (queryFields == null) {
            return;
        }
        for (QueryFieldCommonBo field : queryFields) {
            if (field.getControlType() != null && !field.getControlType().isEmpty()) {
                continue;
            }
            String control;
            if (isBaseDataType(field.getComplexType())) {
                control = "BasedataField";
            } else if ("boolean".equals(field.getValueType())) {
                control = "CheckBoxField";
            } else if ("integer".equals(field.getValueType())) {
                control = "IntegerField";
            } else if ("long".equals(field.getValueType())) {
                control = "BigIntField";
            } else if ("bigdecimal".equals(field.getValueType())) {
                control = "DecimalField";
            } else if ("datetime".equals(field.getValueType())) {
                control = "DateTimeField";
            } else {
                control = "TextField";
            }
            field.setControlType(control);
        }
    }
}
