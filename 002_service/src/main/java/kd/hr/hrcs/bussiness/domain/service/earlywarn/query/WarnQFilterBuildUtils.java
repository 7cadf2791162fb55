/*
 * Turns stored filter configuration into QFilter objects for the warning query. Scene and object
 * template data filters are parsed against the scene's query fields. Their property names are then
 * rewritten, recursively through nested filters, so that each left-hand side matches a query field
 * alias or loses its main-entity prefix. Scheme advanced-condition calculated fields become
 * filters that require the field to be true. Failures are logged and fall back to the always-true
 * "1=1" filter.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.query;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.labelandreport.HRFilterUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * @description 预警方案查询条件QFilter包装util
 * 包括业务场景的数据过滤与对象模板的数据过滤用于数据查询
 */
@ExcludeFromJacocoGeneratedReport
public class WarnQFilterBuildUtils implements WarningSceneConstants {

    private static final Log LOG = LogFactory.getLog(WarnQFilterBuildUtils.class);

    /**
     * 预警场景数据过滤数据的QFilter 包装
     * @param dataFilterStr 场景上的数据过滤配置字符串
     * @param joinEntityBos 关联实体的bo
     * @param queryFieldBos 查询字段bo
     * @return QFilter
     */
    public static QFilter getWarnSceneQFilters(String dataFilterStr, List<WarnJoinEntityBo> joinEntityBos, List<WarnQueryFieldBo> queryFieldBos) {
        // The always-true filter is returned when the filter string is empty or when parsing
        // throws, so callers AND in nothing that narrows the data.
        QFilter retQFilter = QFilter.of("1=1");
        try {
            if (HRStringUtils.isNotEmpty(dataFilterStr)) {
                String mainEntity = null;
                // The first join entity of type "main" supplies the alias to strip; if there is
                // none, mainEntity stays null and every unmatched property goes through the
                // segment-dropping branch.
                for (WarnJoinEntityBo joinEntityBo : joinEntityBos) {
                    if ("main".equals(joinEntityBo.getType())) {
                        mainEntity = joinEntityBo.getEntityAlias();
                        break;
                    }
                }
                // The query fields are serialized to JSON so the report filter parser can resolve
                // field references.
                QFilter qFilter = HRFilterUtil.condition2QFilter4HRReport(dataFilterStr, SerializationUtils.toJsonString(queryFieldBos));
                Set<String> queryFieldAlias = queryFieldBos.stream().map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet());
                // Can return null if the parser yields null; callers check for this before using
                // the result.
                return checkAndChangeHRFilterProperty(qFilter, mainEntity, queryFieldAlias);
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return retQFilter;
    }

    /**
     * 预警方案自定义条件 QFilter包装
     * @param adConditionCalField 自定义条件计算字段
     * @return QFilter
     */
    public static QFilter getWarnSchemeAdConditionQFilter(WarnCalFieldBo adConditionCalField) {
        if (adConditionCalField != null) {
            try {
                // Keeps only rows where the scheme's calculated field evaluates to true.
                return new QFilter(adConditionCalField.getFieldNumber(), "=", Boolean.TRUE);
            } catch (Exception exception) {
                LOG.error("error:", exception);
            }
        }
        return QFilter.of("1=1");
    }

    /**
     * 业务场景数据过滤会将主要实体的names调整一下， 这里根据查询字段集合做一下判断复原，按查询字段的fieldAlias作为左边的属性比较好
     * @param qFilter 数据过滤的 HRFilter对应的QFilter
     * @param mainEntityAlias 主实体的名称
     * @param queryFieldAlias 查询字段集合
     * @return QFilter
     */
    private static QFilter checkAndChangeHRFilterProperty(QFilter qFilter, String mainEntityAlias, Set<String> queryFieldAlias) {
        // Stops the recursion on nested entries that carry no filter.
        if (qFilter == null) {
            return null;
        }
        String property = qFilter.getProperty();
        // Properties that already equal a query field alias are left as they are; only the others
        // are rewritten.
        if (!queryFieldAlias.contains(property)) {
            // 交换属性的主实体前缀
            String[] splitKeys = property.split("\\.");
            String entityAlias = splitKeys[0];
            // When the first segment is the main-entity alias, the prefix is removed; for example,
            // with alias "emp", "emp.number" becomes "number".
            if (entityAlias.equals(mainEntityAlias)) {
                property = property.replaceAll(entityAlias + ".", "");
            } else {
                // With three or more segments, the second segment is blanked and skipped when the
                // parts are rejoined: "hr.org.name" becomes "hr.name" and "a.b.c.d" becomes
                // "a.c.d", while a two-segment "b.name" stays unchanged.
                if (splitKeys.length > 2) {
                    splitKeys[1] = "";
                }
                StringBuilder propertyBuilder = new StringBuilder();
                for (int index = 0; index < splitKeys.length; index++) {
                    String splitKey = splitKeys[index];
                    if (HRStringUtils.isNotEmpty(splitKey)) {
                        propertyBuilder.append(splitKey);
                        if (index != splitKeys.length - 1) {
                            propertyBuilder.append('.');
                        }
                    }
                }
                property = propertyBuilder.toString();
            }
            qFilter.__setProperty(property);
        }
        // The top filter is renamed in place before its nested AND/OR filters are handled the same
        // way, so the whole tree follows one naming rule.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            checkAndChangeHRFilterProperty(nestFilter, mainEntityAlias, queryFieldAlias);
        }
        return qFilter;
    }
}
