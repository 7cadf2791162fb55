/*
 * Supplies a fixed value for a custom logic field when rows are processed as Row objects. Every
 * row yields the same string, whatever context, row metadata or field info is passed to the
 * constructor.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.query.test;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.service.complexobj.plugin.PluginAlgoFunction;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * 个性化逻辑字段测试处理类。
 */
@ExcludeFromJacocoGeneratedReport
public class TestPluginAlgoFunction extends PluginAlgoFunction {
	private static final long serialVersionUID = 2264105222653651011L;

	public TestPluginAlgoFunction(HRComplexObjContext context, RowMeta oldRowMeta, HRComplexObjFieldInfo pluginFieldInfo) {
		super(context, oldRowMeta, pluginFieldInfo);
	}

	@Override
	public Object getPluginFieldValue(Row row) {
		// The row is never read, so every row, even a null one, gets this same constant.
		return "bbb";
	}
}
