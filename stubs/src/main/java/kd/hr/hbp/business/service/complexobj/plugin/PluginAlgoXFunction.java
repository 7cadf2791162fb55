// Stand-in for the HR base platform (kd.hr.hbp): computes a plug-in field of a complex-object
// query for each row, on the AlgoX engine (rows by column index of the query's row meta).
package kd.hr.hbp.business.service.complexobj.plugin;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

public abstract class PluginAlgoXFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected HRComplexObjContext context;
    /** The query's rows before the plug-in field is added. */
    protected RowMeta oldRowMeta;
    protected HRComplexObjFieldInfo pluginFieldInfo;
    /** The data type of the plug-in field's values. */
    protected DataType pluginFieldDataType;

    public PluginAlgoXFunction(HRComplexObjContext context, RowMeta oldRowMeta, HRComplexObjFieldInfo pluginFieldInfo) {
        this.context = context;
        this.oldRowMeta = oldRowMeta;
        this.pluginFieldInfo = pluginFieldInfo;
        this.pluginFieldDataType = PluginFunctions.dataTypeOf(pluginFieldInfo);
    }

    /** The plug-in field's value for one row. */
    public abstract Object getPluginFieldValue(RowX rowX);
}
