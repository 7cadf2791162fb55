/*
 * Acts as the factory that the plugin-field framework calls to get evaluators for a custom logic
 * field. It returns the RowX-based or the Row-based test function, each built from the same
 * context, row metadata and field info it receives. Each call creates a new instance, and nothing
 * is cached between calls.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.query.test;

import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.service.complexobj.plugin.PluginAlgoFunction;
import kd.hr.hbp.business.service.complexobj.plugin.PluginAlgoXFunction;
import kd.hr.hbp.business.service.complexobj.plugin.PluginFieldService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * 个性化逻辑字段处理服务。
 */
@ExcludeFromJacocoGeneratedReport
public class TestPluginFieldService implements PluginFieldService {

	@Override
	public PluginAlgoXFunction getPluginFieldAlgoXFunction(HRComplexObjContext context, RowMeta oldRowMeta, HRComplexObjFieldInfo pluginFieldInfo) {
		// Used for RowX-based processing; every row evaluated by the result reads the constant
		// "aaa".
		return new TestPluginAlgoXFunction(context, oldRowMeta, pluginFieldInfo);
	}

	@Override
	public PluginAlgoFunction getPluginFieldAlgoFunction(HRComplexObjContext context, RowMeta oldRowMeta, HRComplexObjFieldInfo pluginFieldInfo) {
		// Used for Row-based processing; every row evaluated by the result reads the constant
		// "bbb".
		return new TestPluginAlgoFunction(context, oldRowMeta, pluginFieldInfo);
	}

}
