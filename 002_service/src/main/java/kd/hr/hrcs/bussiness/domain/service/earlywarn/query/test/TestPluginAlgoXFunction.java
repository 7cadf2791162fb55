/*
 * Supplies a fixed value for a custom logic field when rows are processed as RowX objects. It
 * mirrors the Row-based test function but returns a different constant.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.query.test;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.hr.hbp.business.service.complexobj.plugin.PluginAlgoXFunction;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * 个性化逻辑字段测试处理类。
 */
@ExcludeFromJacocoGeneratedReport
public class TestPluginAlgoXFunction extends PluginAlgoXFunction {
	private static final long serialVersionUID = -5024957901699985445L;

	public TestPluginAlgoXFunction(HRComplexObjContext context, RowMeta oldRowMeta, HRComplexObjFieldInfo pluginFieldInfo) {
		super(context, oldRowMeta, pluginFieldInfo);
	}

	@Override
	public Object getPluginFieldValue(RowX rowX) {
		// The RowX argument is never read, so every row gets this value. It differs from the
		// Row-based function's value, so results show which of the two paths produced them.
		return "aaa";
	}
}
