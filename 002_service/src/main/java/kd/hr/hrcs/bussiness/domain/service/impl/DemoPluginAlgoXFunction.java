/*
 * Fills each row's plugin field from the first string column of the incoming row metadata, with
 * "_DEMO" appended. When no such column applies, it fills the constant "DEMO".
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.hr.hbp.business.service.complexobj.plugin.PluginAlgoXFunction;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * 默认插件字段AlgoXFunction
 */
@ExcludeFromJacocoGeneratedReport
public class DemoPluginAlgoXFunction extends PluginAlgoXFunction {

    public DemoPluginAlgoXFunction(HRComplexObjContext context, RowMeta oldRowMeta,
        HRComplexObjFieldInfo pluginFieldInfo) {
        super(context, oldRowMeta, pluginFieldInfo);
    }

    /**
     * 影响数据中需填充自定义值的字段值
     * 
     * @param rowX 当前字段的插件字段所在行的行数据
     * @return
     */
    @Override
    public Object getPluginFieldValue(RowX rowX) {
        // 示例逻辑，将字符串字段值添加字符串_DEMO后缀补充到该插件字段，若无可用源字段则填充DEMO
        Field[] fields = oldRowMeta.getFields();
        for (int oldIndex = 0; oldIndex < fields.length; oldIndex++) {
            Field field = fields[oldIndex];
            DataType dataType = field.getDataType();
            // A column is used only when it is a string and the inherited pluginFieldDataType is
            // also string, so a non-string plugin field always gets "DEMO". Example: columns [id
            // long, name string "Ann"] give "Ann_DEMO", and a null string value gives "null_DEMO"
            // through Java concatenation.
            if (DataType.StringType.equals(dataType) && dataType.equals(pluginFieldDataType)) {
                return rowX.getString(oldIndex) + "_DEMO";
            }
        }
        // 没有字符串字段的行集
        return "DEMO";
    }

}
