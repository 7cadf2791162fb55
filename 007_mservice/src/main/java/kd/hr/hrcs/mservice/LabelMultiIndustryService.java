/*
 * Answers label-center requests for employees whose previous work experience covers more than one
 * trade. findMatchPks binds the given ids into a query on the hr database and returns those with
 * at least two distinct trade ids. getLabelValues builds its text values without any query. The
 * two methods share no state.
 */
package kd.hr.hrcs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 面向标签中心：自定义标签赋值、查询满足条件主键的接口
 *
 */
public class LabelMultiIndustryService {

    /**
     * 查询前工作经历涉及多个行业的员工
     *
     * @param labelObject 当前标签
     * @param labelValue 筛选条件值
     * @param pkIds 员工pk
     * @return 满足条件的员工pk
     */
    public List<Object> findMatchPks(String mainEntityNumber, DynamicObject labelObject,
                                            DynamicObject labelValue, List<Object> pkIds) {
        List<Object> resultList = new ArrayList<>(16);
        // A null or empty id list returns an empty list before any query runs, which avoids an IN
        // clause with no placeholders.
        if (pkIds== null || pkIds.size() == 0) {
            return resultList;
        }
        // 为每个PK生成参数占位符，供下边查询时使用
        List<String> list2 = new ArrayList<String>(16);
        // One placeholder is added per id, so three ids give "?,?,?". pkIds.toArray() supplies the
        // values below in the same order.
        pkIds.forEach(e -> list2.add("?"));
        String ids = String.join(",", list2);

        // Only current-version experience rows count. HAVING keeps employees with two or more
        // distinct ftradeid values, so two rows sharing one trade id do not qualify.
        String selectSql = "select emp.fid,count(distinct pexp.ftradeid) as cnt from t_hrpi_employee emp, t_hrpi_preworkexp pexp"
                + " where emp.fpersonid = pexp.fpersonid and pexp.fiscurrentversion = '1' and emp.fid in (" + ids + ")"
                + " group by emp.fid having count(distinct pexp.ftradeid) > 1";
        DataSet dataSet = HRDBUtil.queryDataSet("hrcslabelmultiindustry", DBRoute.of("hr"), selectSql, pkIds.toArray());
        for (Row row: dataSet) {
            resultList.add(row.getLong("fid"));
        }
        dataSet.close();
        return resultList;
    }

    /**
     * 获取各主键对应的标签值
     *
     * @param labelObject 当前标签
     * @param labelValue 筛选条件值
     * @param pkIds 员工pk
     * @return 标签值
     */
    public Map<Object, String> getLabelValues(String mainEntityNumber, DynamicObject labelObject,
                                              DynamicObject labelValue, List<Object> pkIds) {
        Map<Object, String> labelResult = new HashMap<>(16);
        for (Object pkId: pkIds) {
            // Each id maps to "name" plus the id, so 1001 gives "name1001".
            labelResult.put(pkId, ("name" + pkId));
        }
        return labelResult;
    }

}
