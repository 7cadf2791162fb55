// Stand-in for the HR base platform (kd.hr.hbp): computes a plug-in field of a complex-object
// query for each row, on the Algo engine (rows by field name).
package kd.hr.hbp.business.service.complexobj.plugin;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

public abstract class PluginAlgoFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected HRComplexObjContext context;
    protected RowMeta oldRowMeta;
    protected HRComplexObjFieldInfo pluginFieldInfo;
    protected DataType pluginFieldDataType;

    public PluginAlgoFunction(HRComplexObjContext context, RowMeta oldRowMeta, HRComplexObjFieldInfo pluginFieldInfo) {
        this.context = context;
        this.oldRowMeta = oldRowMeta;
        this.pluginFieldInfo = pluginFieldInfo;
        this.pluginFieldDataType = PluginFunctions.dataTypeOf(pluginFieldInfo);
    }

    /** The plug-in field's value for one row. */
    public abstract Object getPluginFieldValue(Row row);
}
