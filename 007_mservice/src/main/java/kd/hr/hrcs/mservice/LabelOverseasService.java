/*
 * Answers label-center requests about overseas previous work experience. findMatchPks returns the
 * given ids that have at least one current-version experience row flagged as abroad.
 * getLabelValues sums the lengths of those rows for each employee and turns the total into
 * localized text counting whole years. Both methods bind one placeholder per id, read from the hr
 * database and share no state.
 */
package kd.hr.hrcs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 面向标签中心：自定义标签赋值、查询满足条件主键的接口
 */
public class LabelOverseasService {

    /**
     * 查询有海外工作经历的员工
     *
     * @param labelObject 当前标签
     * @param labelValue 筛选条件值
     * @param pkIds 员工pk
     * @return 满足条件的员工pk
     */
    public List<Object> findMatchPks(String mainEntityNumber, DynamicObject labelObject,
                                            DynamicObject labelValue, List<Object> pkIds) {
        List<Object> resultList = new ArrayList<>(16);
        if (pkIds== null || pkIds.size() == 0) {
            return resultList;
        }
        // 为每个PK生成参数占位符，供下边查询时使用
        List<String> list2 = new ArrayList<String>(16);
        pkIds.forEach(e -> list2.add("?"));
        String ids = String.join(",", list2);

        // Only rows with both the current-version flag and the abroad flag set to '1' are counted,
        // and grouping returns each matching employee once.
        String selectSql = "select emp.fid,count(*) as cnt from t_hrpi_employee emp, t_hrpi_preworkexp pexp"
                + " where emp.fpersonid = pexp.fpersonid and pexp.fiscurrentversion = '1'"
                + " and pexp.fisabroadbackground = '1' and emp.fid in (" + ids + ")"
                + " group by emp.fid having count(*) > 0";
        DataSet dataSet = HRDBUtil.queryDataSet("hrcslabeloverseas", DBRoute.of("hr"), selectSql, pkIds.toArray());
        for (Row row: dataSet) {
            resultList.add(row.getLong("fid"));
        }
        dataSet.close();
        return resultList;
    }

    /**
     * 按海外工作经历总时长生成标签值
     *
     * @param labelObject 当前标签
     * @param labelValue 筛选条件值
     * @param pkIds 员工pk
     * @return 标签值
     */
    public Map<Object, String> getLabelValues(String mainEntityNumber, DynamicObject labelObject,
                                              DynamicObject labelValue, List<Object> pkIds) {
        Map<Object, String> labelResult = new HashMap<>(16);
        // Null or empty ids give an empty map. Ids with no abroad rows never appear in the query
        // result, so they are absent from the map.
        if (pkIds== null || pkIds.size() == 0) {
            return labelResult;
        }
        // 为每个PK生成参数占位符，供下边查询时使用
        List<String> list2 = new ArrayList<String>(16);
        pkIds.forEach(e -> list2.add("?"));
        String ids = String.join(",", list2);

        // 汇总每个员工海外工作经历的时长，这里假设长度存储的都是月数
        String selectSql = "select emp.fid,sum(pexp.flength) as flength from t_hrpi_employee emp, t_hrpi_preworkexp pexp"
                + " where emp.fpersonid = pexp.fpersonid and pexp.fiscurrentversion = '1'"
                + " and pexp.fisabroadbackground = '1' and emp.fid in (" + ids + ")"
                + " group by emp.fid having count(*) > 0";
        DataSet dataSet = HRDBUtil.queryDataSet("hrcslabeloverseas", DBRoute.of("hr"), selectSql, pkIds.toArray());
        for (Row row: dataSet) {
            // 按照12个月一年，取整数值映射
            int months = (int) (row.getInteger("flength") * 100 / 12 * 0.01);
            // The year count fills the %s of the text loaded by key LabelOverseasService_0 from
            // the hrmp-hrcs-mservice resource, and the employee id becomes the map key.
            labelResult.put(row.getLong("fid"), ResManager.loadKDString("%s年海外工作经验", "LabelOverseasService_0", "hrmp-hrcs-mservice", months));
        }
        dataSet.close();
        return labelResult;
    }

}
