/*
 * Builds and runs the complex-object report query that finds the records hit by a warning scheme.
 * It loads the scheme, its scene and the scene's object template. From the scene it reads the join
 * entities, query fields, relations and calculated fields. It collects the filters: template and
 * scene data filters, the scheme's base conditions with the scene's operators, and one true-check
 * per advanced-condition calculated field. It then converts everything into an HRComplexObjContext
 * and, for data queries only, adds sorting from the scheme's message table. Public entry points
 * catch every exception, log it, and return an empty Optional or 0.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.query;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.constants.earlywarn.WarnObjTplConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarningConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnBaseConditionReturnVo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;
import kd.hr.hrcs.common.util.earlywarn.WarnFilterUtils;

/**
 * @desc HR平台预警数据查询工具， 构造复杂对象查询上下文 HRComplexObjContext
 */
@ExcludeFromJacocoGeneratedReport
public class WarnQueryUtils implements WarningConstants, WarnObjTplConstants, WarnSceneFieldConstants, WarningSceneConstants, WarnSchemeFieldConstants {

    private static final Log LOG = LogFactory.getLog(WarnQueryUtils.class);

    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("hrcs_warnscheme");

    private static final HRBaseServiceHelper OBJ_TPL_HELPER = new HRBaseServiceHelper("hrcs_warnobjtpl");

    /**
     * 根据预警方案id 查询预警命中数据集
     * @param schemeId 预警方案的id
     * @return 预警数据集的结果 DataSet
     */
    public static Optional<DataSet> queryDataByWarnSchemeId(long schemeId) {
        try {
            // Uses the same -1 start and limit pair that the count query passes to queryDataCount.
            return queryDataByWarnSchemeId(schemeId, -1, -1);
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return Optional.empty();
    }



    /**
     * 根据预警方案id 查询预警命中数据集
     * @param schemeId 预警方案id
     * @param start  开始行
     * @param limit 限制页数
     * @return 预警数据集的结果 DataSet
     */
    public static Optional<DataSet> queryDataByWarnSchemeId(long schemeId, int start, int limit) {
        try {
            // false tells the builder to include sort fields, which a count does not need.
            HRComplexObjContext context = buildWarnQueryContext(schemeId, false);
            LOG.info("queryDataByWarnSchemeId_WarnQuery_context_is={}", context);
            return Optional.of(new ReportQueryService(context).queryDataSet(start, limit));
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return Optional.empty();
    }

    /**
     * 根据预警方案id 查询预警命中数据集的总数
     * @param schemeId 预警方案id
     * @return 预警数据集的总数
     */
    public static long queryDataCountByWarnSchemeId(long schemeId) {
        try {
            HRComplexObjContext context = buildWarnQueryContext(schemeId, true);
            LOG.info("queryDataCountByWarnSchemeId_WarnQuery_context_is={}", context);
            // Any failure, including a missing scheme, is logged and reported as a count of 0, so
            // 0 does not prove that no data matched.
            return new ReportQueryService(context).queryDataCount(-1, -1);
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return 0;
    }

    /**
     * 连接整个预警查询数据集的 上下文对象 HRComplexObjContext
     * @param schemeId 预警方案的id
     * @param isCount 是否是查询总数
     * @return HRComplexObjContext
     */
    private static HRComplexObjContext buildWarnQueryContext(long schemeId, boolean isCount) {
        // Builds the full query context. The object template data filter, scene data filter and
        // scheme base and advanced conditions are ANDed in as separate entries of qFilters.
        // Sorting is added only for data queries, not counts.
        DynamicObject schemeDy = SCHEME_HELPER.loadSingle(schemeId);
        // This exception does not reach public callers; they catch it and return an empty result.
        if (schemeDy == null) {
            LOG.error("schemeId_get_null_DynamicObj");
            throw new KDBizException("schemeId get null DynamicObj");
        }
        // 业务场景id
        DynamicObject sceneDy = schemeDy.getDynamicObject("warnscene");
        long sceneId = sceneDy.getLong("id");
        WarningSceneService sceneService = WarningSceneService.getInstance();
        WarnCalcFieldService calcFieldService = WarnCalcFieldService.getInstance();
        // 场景上关联实体的配置数据集合
        List<WarnJoinEntityBo> joinEntities = sceneService.queryAllJoinEntitiesAndAssemble(sceneDy);
        // 场景上查询字段的配置集合
        List<WarnQueryFieldBo> queryFields = sceneService.queryAllQueryFieldsAndAssemble(sceneDy);
        // 场景上实体关联关系的配置集合
        List<WarnEntityRelationBo> entityRelations = sceneService.queryAllEntityRelationsAndAssemble(sceneDy);
        // 场景上所有的计算字段 -> 对应于复杂对象的计算字段
        List<WarnCalFieldBo> calFieldBos = calcFieldService.loadAllSceneFieldCalFieldsForBo(sceneDy);
        // 需设置的 复杂对象实体的过滤条件 ， 对象模板的数据过滤
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
        // 这里查询对象模板的数据过滤
        DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");
        // Reloads the template by primary key so its datafilter is read from the full template
        // record, not from the reference held on the scene.
        objTplDy = OBJ_TPL_HELPER.loadSingle(objTplDy.getPkValue());

        String objDataFilter = objTplDy.getString("datafilter");
        // Both data filters are parsed against the same join entities and query fields, so their
        // properties are renamed the same way.
        QFilter objTplDataQFilter = WarnQFilterBuildUtils.getWarnSceneQFilters(objDataFilter, joinEntities, queryFields);
        if (objTplDataQFilter != null) {
            qFilters.add(objTplDataQFilter);
        }
        // 这里查询场景上的数据过滤
        String dataFilterStr = sceneDy.getString("datafilter");
        QFilter dataQFilter = WarnQFilterBuildUtils.getWarnSceneQFilters(dataFilterStr, joinEntities, queryFields);
        if (dataQFilter != null) {
            qFilters.add(dataQFilter);
        }
        // 这里处理场景上的常规条件
        String commonConditionStr = sceneDy.getString("commoncondition");
        String baseConditionStr = schemeDy.getString("basecondition");
        // 常规条件的插件字段信息配置集合， 用于前端组件显示， 这里用于数据查询为空
        List<PluginFieldCommonBo> pluginFields = Lists.newArrayListWithExpectedSize(10);
        // pluginFields is passed in empty and stays empty for data queries; it is still handed to
        // the context transfer below.
        setNewSchemeBaseConditionQFilterData(sceneId, queryFields, calFieldBos, qFilters, baseConditionStr, commonConditionStr, pluginFields);
        List<WarnCalFieldBo> adConditionCalFields = calcFieldService.loadAllSchemeCalFieldsForBo(sceneDy, schemeDy);
        // The scheme's calculated fields must be added before the context is built, because the
        // filters added next compare those field numbers to true.
        calFieldBos.addAll(adConditionCalFields);
        // Adds one filter per advanced-condition field, so a row must satisfy every one of them.
        adConditionCalFields.forEach(calField -> qFilters.add(WarnQFilterBuildUtils.getWarnSchemeAdConditionQFilter(calField)));
        // 转换为复杂对象的查询上下文
        HRComplexObjContext context = WarnComplexObjTransferUtil.transferToComplexObjContext(joinEntities, queryFields, entityRelations,
                calFieldBos, qFilters, pluginFields);
        // 构造排序字段集合
        if (!isCount) {
            // Sorting reads the context's field info list, so it can only run after the transfer
            // above.
            setSortFieldInfo(context, schemeDy);
        }
        return context;
    }

    /**
     * 设置预警方案明细上的基础条件的查询过滤信息
     * @param sceneId 场景上的id
     * @param queryFields  查询字段集合， 因为有对应的插件字段可能要根据查询字段的信息做设置
     * @param calFieldBos  计算字段集合， 因为有对应的插件字段可能要根据计算字段的信息做设置
     * @param qFilters 方案上对应的过滤信息， 会对其进行设置
     * @param baseConditionStr 方案上对应的基础条件配置字符串
     * @param pluginFields 插件字段对应的信息 用于记录插件字段对应的bo的， 若是空则给前端组件的需要外层进行控制
     */
    private static void setSchemeBaseConditionQFilterData(long sceneId, List<WarnQueryFieldBo> queryFields, List<WarnCalFieldBo> calFieldBos,
                                                          List<QFilter> qFilters, String baseConditionStr, List<PluginFieldCommonBo> pluginFields) {
        // Parses the whole base-condition string in one call; nothing is added when the string is
        // empty or parses to null.
        if (HRStringUtils.isNotEmpty(baseConditionStr)) {

            QFilter baseConditionQFilter = WarnFilterUtils.condition2QFilter4Warn(baseConditionStr, SerializationUtils.toJsonString(queryFields));
            if (baseConditionQFilter != null) {
                qFilters.add(baseConditionQFilter);
            }

        }
    }

    /**
     * 设置预警方案明细上的基础条件的查询过滤信息
     * @param sceneId 场景上的id
     * @param queryFields  查询字段集合， 因为有对应的插件字段可能要根据查询字段的信息做设置
     * @param calFieldBos  计算字段集合， 因为有对应的插件字段可能要根据计算字段的信息做设置
     * @param qFilters 方案上对应的过滤信息， 会对其进行设置
     * @param baseConditionStr 方案上对应的基础条件配置字符串
     * @param commonConditionStr 常规条件配置字符串
     * @param pluginFields 插件字段对应的信息 用于记录插件字段对应的bo的， 若是空则给前端组件的需要外层进行控制
     */
    private static void setNewSchemeBaseConditionQFilterData(long sceneId, List<WarnQueryFieldBo> queryFields, List<WarnCalFieldBo> calFieldBos,
                                                             List<QFilter> qFilters, String baseConditionStr, String commonConditionStr, List<PluginFieldCommonBo> pluginFields) {
        // Both strings must be non-empty; if either is missing, no base-condition filter is added
        // at all.
        if (HRStringUtils.isNotEmpty(baseConditionStr) && HRStringUtils.isNotEmpty(commonConditionStr)) {


            WarnBaseConditionReturnVo baseConditionInfo = SerializationUtils.fromJsonString(baseConditionStr, WarnBaseConditionReturnVo.class);
            List<WarnCommonConditionBo> commonConditions = JSONArray.parseArray(commonConditionStr, WarnCommonConditionBo.class);
            // Scene common conditions are keyed by their unique rule value; on duplicate keys the
            // later entry wins.
            Map<String, WarnCommonConditionBo> commonConditionMap = commonConditions.stream().collect(Collectors.toMap(WarnCommonConditionBo::getRuleValueUnique, Function.identity(),
                    (oldValue, newValue) -> newValue));
            QFilter baseQFilter = QFilter.of("1=1");
            List<WarnBaseConditionBo> baseConditionBos = baseConditionInfo.getBaseConditionBos();
            boolean addBaseQFilter = false;
            // Only conditions with a selected value count. For example, with three base conditions
            // of which one has a value, the result is "1=1" ANDed with that one condition.
            for (WarnBaseConditionBo baseConditionBo : baseConditionBos) {
                String selectValue = baseConditionBo.getSelectValue();
                if (HRStringUtils.isNotEmpty(selectValue)) {
                    WarnCommonConditionBo commonConditionBo = commonConditionMap.get(baseConditionBo.getRuleValueUnique());
                    if (commonConditionBo != null) {
                        // The scene's common-condition operator overrides the operator stored on
                        // the scheme's condition, so editing the scene changes how existing
                        // schemes filter.
                        baseConditionBo.setOperator(commonConditionBo.getOperator());
                    }
                    addBaseQFilter = true;
                    baseQFilter.and(WarnFilterUtils.condition2QFilter(baseConditionBo, queryFields, Lists.newArrayListWithExpectedSize(10)));
                }
            }
            // Without this flag, a bare "1=1" filter would be added when no condition had a
            // selected value.
            if (addBaseQFilter) {
                qFilters.add(baseQFilter);
            }

        }
    }

    /**
     * 根据方案消息配置上的排序配置构造对应的排序字段集合， 用于排序
     * @param context 复杂对象上下文
     * @param schemeDy 预警方案对象
     */
    private static void setSortFieldInfo(HRComplexObjContext context, DynamicObject schemeDy) {
        // 设置排序信息
        List<DynamicObject> schemeMsgTableDyList = WarnSchemeService.getSchemeMsgTableDyList(schemeDy.getPkValue());
        LOG.info("WarnQueryUtils_getSchemeMsgTableDyList_size_={}", schemeMsgTableDyList.size());
        // With no message-table rows, the context's sort list is left untouched; if every row is
        // skipped, an empty list is set instead.
        if (!schemeMsgTableDyList.isEmpty()) {
            List<SortFieldInfo> sortFieldInfoList = Lists.newArrayListWithExpectedSize(schemeMsgTableDyList.size());
            // Maps field aliases to field info so each sort row can be checked and typed; on
            // duplicate aliases the later field wins.
            Map<String, HRComplexObjFieldInfo> fieldInfoMap = context.getComplexObjFieldInfoList().stream().collect(Collectors.toMap(HRComplexObjFieldInfo::getAlias,
                    Function.identity(), (oldValue, newValue) -> newValue));
            for (int rowIndex = 0; rowIndex < schemeMsgTableDyList.size(); rowIndex++) {
                // 构造消息表的第rowIndex行的排序对象
                DynamicObject mainText = schemeMsgTableDyList.get(rowIndex);
                String dataLine = mainText.getString("dataline");
                String seqLine = mainText.getString("seqrule");
                // seqrule "1" means default order and adds no sort field; only "2" (ascending) and
                // "3" (descending) produce one, and any other value is logged and skipped.
                if ("1".equals(seqLine)) {
                    // 默认
                    continue;
                } else if (!("2".equals(seqLine) || "3".equals(seqLine))) {
                    // 两个都不是
                    LOG.error("sort_field_order_value_error,fieldAlias={},order={}", dataLine, seqLine);
                    continue;
                }
                // 正序 ASC 或 倒序 DESC
                dataLine = dataLine.replaceFirst("#", "");
                HRComplexObjFieldInfo fieldInfo = fieldInfoMap.get(dataLine);
                if (fieldInfo == null) {
                    LOG.error("sort_field_is_not_in_query_field_error,fieldAlias={}", dataLine);
                    continue;
                }
                SortFieldInfo sortFieldInfo = new SortFieldInfo();
                sortFieldInfo.setFieldAlias(dataLine);
                if ("2".equals(seqLine)) {
                    sortFieldInfo.setSortord(SortFieldInfo.SORTORD_ASC);
                } else {
                    sortFieldInfo.setSortord(SortFieldInfo.SORTORD_DESC);
                }
                sortFieldInfo.setDataType(fieldInfo.getDataType());
                sortFieldInfo.setDependSort(false);
                // The sequence is the row index, not a running count, so skipped rows leave gaps;
                // for example, if row 0 is skipped and row 1 is ascending, the sort field gets seq
                // 1.
                sortFieldInfo.setSeq(rowIndex);
                // 然后添加
                sortFieldInfoList.add(sortFieldInfo);
            }
            context.setSortFieldInfoList(sortFieldInfoList);
        }
    }

}
