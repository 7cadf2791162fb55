/*
 * Loads formula functions from the hrcs_function entity and turns them into flat lists of tree
 * nodes. getFunctionArrayByAppNumber builds a list of function group ids from three sources. It
 * starts with the HR common groups and adds the groups scoped to the app that is found by number
 * in bos_devportal_bizapp. It then removes the groups excluded by number or name, and one fixed
 * group id. It queries by those groups, and optionally only enabled, audited rows, through
 * getFunctionArrayByFilters. Both tree methods pass the rows to changeDyArrayToTreeItemList, which
 * appends one function node per row and then one "FC" node per distinct group number.
 */
package kd.hr.hrcs.bussiness.formula.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hrcs.bussiness.service.formula.FuctionTypeHelper;

import org.apache.commons.collections4.CollectionUtils;

public class FunctionDataHelper {

    private static final Log logger = LogFactory.getLog(FunctionDataHelper.class);

    private static final HRBaseServiceHelper APP_HELPER = new HRBaseServiceHelper("bos_devportal_bizapp");


    /**
     * 根据应用编号获取函数
     *
     * @param appNumber        应用编号
     * @param isShowAllFunction 是否获取所有函数，传false时仅返回已启用且状态为已审核的函数
     * @return 返回函数数组
     */
    public static DynamicObject[] getFunctionArrayByAppNumber(String appNumber, boolean isShowAllFunction, Set<String> extFuncTypeNumbers, Set<String> extFuncTypeNames) {
        logger.info("appNumber:{}", appNumber);

        //  处理函数分组历史数据
        FuctionTypeHelper.dealHistoryData();

        //  查询人力云函数分组id
        List<Long> hrComFunctionTypeIds = FuctionTypeHelper.queryHRComFunctionTypeIds();

        // A non-empty list from the helper is itself extended below; otherwise a fresh list is
        // used, so an app with no common groups still collects its scoped groups.
        List<Long> functionTypeIds = CollectionUtils.isNotEmpty(hrComFunctionTypeIds) ? hrComFunctionTypeIds : Lists.newArrayListWithExpectedSize(16);

        // 获取数据库数据中的应用ID，如果有则查询相关分组信息
        DynamicObject appId = APP_HELPER.queryOne("id", new QFilter("number", "=", appNumber));
        if (Objects.nonNull(appId)) {
            String id = appId.getString("id");
            // Each t_hrcs_fttypeappscope row whose fbasedataid equals the app id adds a group id;
            // ids already in the common list may repeat here, and the HashSet built for the final
            // filter collapses them.
            functionTypeIds.addAll((List<Long>) HRDBUtil.query(new DBRoute("hmp"), "select fid as \"id\" from t_hrcs_fttypeappscope where fbasedataid = ?", new Object[]{id}, rs -> {
                List<Long> arrayList = new ArrayList<>(16);
                while (rs.next()) {
                    arrayList.add(rs.getLong("id"));
                }
                return arrayList;
            }));
        }

        //  排除指定编号或名称的函数分组
        if (CollectionUtils.isNotEmpty(extFuncTypeNumbers) || CollectionUtils.isNotEmpty(extFuncTypeNames)) {
            StringBuilder querySql = new StringBuilder("select fid as \"id\" from t_hrcs_functiontype where ");
            List<Object> params = new ArrayList<>(16);

            if (CollectionUtils.isNotEmpty(extFuncTypeNumbers)) {
                // One "?" per value keeps the values parameterised, e.g. numbers {A,B} give
                // "fnumber in (?,?) " and params [A,B]; names are appended after numbers, so
                // params keep the placeholder order.
                querySql.append("fnumber in (").append(extFuncTypeNumbers.stream().map(number -> "?").collect(Collectors.joining(","))).append(") ");
                params.addAll(extFuncTypeNumbers);
            }

            // "or" is only inserted when both clauses exist, so either set alone still yields a
            // valid where clause.
            if (CollectionUtils.isNotEmpty(extFuncTypeNumbers) && CollectionUtils.isNotEmpty(extFuncTypeNames)) {
                querySql.append(" or ");
            }

            if (CollectionUtils.isNotEmpty(extFuncTypeNames)) {
                querySql.append("fname in (").append(extFuncTypeNames.stream().map(name -> "?").collect(Collectors.joining(","))).append(") ");
                params.addAll(extFuncTypeNames);
            }

            List<Long> extFuncTypeIds = (List<Long>) HRDBUtil.query(new DBRoute("hmp"), querySql.toString(), params.toArray(), rs -> {
                List<Long> arrayList = new ArrayList<>(16);
                while (rs.next()) {
                    arrayList.add(rs.getLong("id"));
                }
                return arrayList;
            });

            // removeAll drops every occurrence of each excluded id, including duplicates coming
            // from both the common and app-scoped sources.
            functionTypeIds.removeAll(extFuncTypeIds);
        }

        //  排除固定的函数分组
        functionTypeIds.remove(1636421427953413120L);

        // Besides the fixed group removed above, the filters are limited to status checks plus the
        // group set.
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        // With isShowAllFunction false only rows with enable "1" and status "C" are kept; the tree
        // method passes true and gets every status.
        if (!isShowAllFunction) {
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("status", "=", "C"));
        }
        filters.add(new QFilter("group.id", "in", new HashSet<>(functionTypeIds)));
        return getFunctionArrayByFilters(filters.toArray(new QFilter[0]));
    }

    /**
     * 根据过滤条件获取函数
     *
     * @param qFilters 过滤条件
     * @return 返回过滤后的函数
     */
    public static DynamicObject[] getFunctionArrayByFilters(QFilter[] qFilters) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_function");
        // The params.* and importentry.* fields come from entry rows, so each function row carries
        // its parameter and import entries.
        String queryField = "id,name,uniqueCode,define,group.number,group.name,enable,status,funcdatatype,params.paramdatatype,params.paramname,params.paramdesc,description,example,funcexp,importentry.importcode";
        // Ordered by group id, then group number, then function number, so functions of one group
        // stay adjacent.
        return helper.query(queryField, qFilters, "group.id asc,group.number asc,number asc");
    }

    /**
     * 根据APP编码，获取所有函数的树结构
     *
     * @param appNumber app编码
     * @return 所有函数的树结构
     */
    public static List<TreeNodeItem> getAllFunctionTreeItemByAppNumber(String appNumber, Set<String> extFuncTypeNumbers, Set<String> extFuncTypeNames) {
        DynamicObject[] functionDys =  getFunctionArrayByAppNumber(appNumber, true, extFuncTypeNumbers, extFuncTypeNames);
        return changeDyArrayToTreeItemList(functionDys);
    }

    /**
     * 根据过滤条件，获取函数的树结构
     *
     * @param qFilters 过滤条件
     * @return 返回函数树
     */
    public static List<TreeNodeItem> getFunctionTreeItemByFilters(QFilter[] qFilters) {
        DynamicObject[] functionDys = getFunctionArrayByFilters(qFilters);
        return changeDyArrayToTreeItemList(functionDys);
    }

    private static List<TreeNodeItem> changeDyArrayToTreeItemList(DynamicObject[] functionDys) {
        // Keyed by group number, so each group yields a single node; if two rows share a number
        // with different names, the last name read wins.
        Map<String, String> funcTypeMap = Maps.newHashMapWithExpectedSize(functionDys.length);
        // Sized for one node per function plus up to one group node per function.
        List<TreeNodeItem> nodeItems = Lists.newArrayListWithExpectedSize(functionDys.length * 2);
        for (DynamicObject func : functionDys) {
            nodeItems.add(FunctionItem.getFunctionItem(func));
            funcTypeMap.put(func.getString("group.number"), func.getString("group.name"));
        }
        for (Map.Entry<String, String> entry : funcTypeMap.entrySet()) {
            // Group nodes are appended after all function nodes in HashMap iteration order, not in
            // the query order.
            TreeNodeItem nodeItem = new TreeNodeItem("FC", entry.getKey(), "FC", entry.getValue());
            nodeItems.add(nodeItem);
        }
        return nodeItems;
    }

}
