package kd.hr.hrcs.bussiness.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.hr.hrcs.bussiness.service.label.LabelService;

/**
 * Properties of the fields that label screens generate for the fields of label objects.
 */
public class GenFieldUtil {

    private GenFieldUtil() {
    }

    /**
     * The property an "entity.path" key is bound to (the path may go through references), or
     * null.
     */
    public static DynamicProperty getBindEntityProperty(String entityFieldKey) {
        if (entityFieldKey == null) {
            return null;
        }
        int dot = entityFieldKey.indexOf('.');
        if (dot < 0) {
            return null;
        }
        return LabelService.getFieldDynamicProperty(entityFieldKey.substring(0, dot), entityFieldKey.substring(dot + 1));
    }

    /**
     * The properties of a generated field of the kind (text, mulcombofield, daterangefield,
     * integer, decimal); a filter's date range has a start and an end. Other kinds have none.
     */
    public static List<DynamicProperty> getFieldPropertyList(String key, String propType,
        Map<String, String> baseEntityMap, boolean isFilter) {
        List<DynamicProperty> props = new ArrayList<>(2);
        if (propType == null) {
            return props;
        }
        switch (propType) {
            case "text":
                props.add(named(new TextProp(), key));
                break;
            case "mulcombofield":
                props.add(named(new MulComboProp(), key));
                break;
            case "daterangefield":
                if (isFilter) {
                    props.add(named(new DateTimeProp(), key + "_startdate"));
                    props.add(named(new DateTimeProp(), key + "_enddate"));
                } else {
                    props.add(named(new DateTimeProp(), key));
                }
                break;
            case "integer":
                props.add(named(new IntegerProp(), key));
                break;
            case "decimal":
                props.add(named(new DecimalProp(), key));
                break;
            default:
                break;
        }
        return props;
    }

    private static DynamicProperty named(DynamicProperty prop, String key) {
        prop.setName(key);
        prop.setDbIgnore(true);
        return prop;
    }
}
