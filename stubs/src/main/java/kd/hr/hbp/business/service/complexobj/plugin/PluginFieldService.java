// Stand-in for the HR base platform (kd.hr.hbp): a plug-in field's service, named by its class in
// the field's configuration; the query engine asks it for the function computing the field,
// using the AlgoX one when it gives one, else the Algo one.
package kd.hr.hbp.business.service.complexobj.plugin;

import kd.bos.algo.RowMeta;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

public interface PluginFieldService {

    PluginAlgoXFunction getPluginFieldAlgoXFunction(HRComplexObjContext context, RowMeta oldRowMeta, HRComplexObjFieldInfo pluginFieldInfo);

    PluginAlgoFunction getPluginFieldAlgoFunction(HRComplexObjContext context, RowMeta oldRowMeta, HRComplexObjFieldInfo pluginFieldInfo);
}
