/*
 * Hands the framework a function for computing plugin field values. Only the AlgoX path is
 * provided, and DemoPluginAlgoXFunction does the per-row work.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.service.complexobj.plugin.PluginAlgoFunction;
import kd.hr.hbp.business.service.complexobj.plugin.PluginFieldService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * 默认插件字段服务
 */
@ExcludeFromJacocoGeneratedReport
public class DemoPluginFieldService implements PluginFieldService {

    /**
     * 插件字段的计算逻辑service获取,使用AlgoXApi实现算法使用{@link PluginAlgoXFunction}实现
     * 影响数据扩展字段
     *
     * @param context
     * @param oldRowMeta
     * @param pluginFieldInfo
     * @return
     */
    @Override
    public DemoPluginAlgoXFunction getPluginFieldAlgoXFunction(HRComplexObjContext context, RowMeta oldRowMeta,
        HRComplexObjFieldInfo pluginFieldInfo) {
        // A new function is built on each call, bound to that call's context, row metadata and
        // field info.
        return new DemoPluginAlgoXFunction(context, oldRowMeta, pluginFieldInfo);
    }

    /**
     * 插件字段的计算逻辑service获取,使用Algo实现算法使用{@link PluginAlgoFunction}实现
     * 影响数据扩展字段
     *
     * @param context
     * @param oldRowMeta
     * @param pluginFieldInfo
     * @return
     */
    @Override
    public PluginAlgoFunction getPluginFieldAlgoFunction(HRComplexObjContext context, RowMeta oldRowMeta,
        HRComplexObjFieldInfo pluginFieldInfo) {
        // The Algo path is not offered, so callers that ask for it receive null.
        return null;
    }
}
