// Stand-in for the HR base platform (kd.hr.hbp): the algo data type a plug-in field's values take.
package kd.hr.hbp.business.service.complexobj.plugin;

import kd.bos.algo.DataType;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

final class PluginFunctions {

    private PluginFunctions() {
    }

    static DataType dataTypeOf(HRComplexObjFieldInfo fieldInfo) {
        DataTypeEnum type = fieldInfo == null ? null : fieldInfo.getDataType();
        if (type == null) {
            return DataType.AnyType;
        }
        switch (type) {
            case STRING:
            case LOCALESTRING:
                return DataType.StringType;
            case LONG:
                return DataType.LongType;
            case INTEGER:
                return DataType.IntegerType;
            case BIGDECIMAL:
                return DataType.BigDecimalType;
            case BOOLEAN:
                return DataType.BooleanType;
            case DATETIME:
                return DataType.DateType;
            default:
                return DataType.AnyType;
        }
    }
}
